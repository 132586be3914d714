// Stand-in for the Niagara framework's javax.baja.sys.Knob: holds only what cloudLink calls.
package javax.baja.sys;

/** The source end of a link: seen from the component whose slot feeds another's. */
public final class Knob
{
  Knob(BLink link) { this.link = link; }

  public BComponent getTargetComponent() { return link.getTargetComponent(); }
  public String getTargetSlotName() { return link.getTargetSlotName(); }
  public String getSourceSlotName() { return link.getSourceSlotName(); }
  public BLink getLink() { return link; }

  private final BLink link;
}
