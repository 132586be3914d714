// Stand-in for the Niagara framework's javax.baja.sys.BLink: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.naming.BOrd;

/**
 * A link held by its target component: a source component's slot feeds the target's slot.
 */
public class BLink extends BStruct
{
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public static final Property sourceSlotName = newProperty(0, "", null);
  public static final Property targetSlotName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);

  public static final Type TYPE = Sys.loadType(BLink.class);
  @Override public Type getType() { return TYPE; }

  public BLink() { }

  public BLink(BOrd source, String sourceSlot, String targetSlot, boolean isEnabled)
  {
    set(sourceOrd, source);
    set(sourceSlotName, BString.make(sourceSlot));
    set(targetSlotName, BString.make(targetSlot));
    set(enabled, BBoolean.make(isEnabled));
  }

  /** An enabled link from the source component's slot to the target slot of the component that will hold it. */
  public BLink(BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    this(source.getHandleOrd(), sourceSlot.getName(), targetSlot.getName(), true);
    this.source = source;
  }

  public BOrd getSourceOrd() { return (BOrd) get(sourceOrd); }
  public String getSourceSlotName() { return getString(sourceSlotName); }
  public String getTargetSlotName() { return getString(targetSlotName); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public boolean isEnabled() { return getEnabled(); }
  /** True for a link held by its target, as every link here is. */
  public boolean isInbound() { return getParent() instanceof BComponent; }

  public BComponent getTargetComponent() { return (BComponent) getParent(); }

  /** The source component, held once made or resolved, as the framework's link holds it by handle: removed, it stays unmounted; renamed, it keeps its links. */
  public BComponent getSourceComponent()
  {
    if (source != null) return source;
    try { return source = (BComponent) getSourceOrd().get(); }
    catch (RuntimeException e) { return null; }
  }

  /** The value that reaches the target; a conversion link converts it. */
  public BValue convert(BValue value) { return value; }

  private BComponent source;
}
