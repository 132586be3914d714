// Stand-in for the Niagara framework's javax.baja.sys.BComponentEvent: holds only what cloudLink calls.
package javax.baja.sys;

/** A change of a component's slot, as subscribers and the event channel see it. */
public final class BComponentEvent extends BObject
{
  public static final int PROPERTY_CHANGED = 0;

  public BComponentEvent(int id, BComponent source, Slot slot, Context cx)
  {
    this.id = id;
    this.source = source;
    this.slot = slot;
    this.cx = cx;
  }

  public int getId() { return id; }
  public BComponent getSourceComponent() { return source; }
  public Slot getSlot() { return slot; }
  public Context getContext() { return cx; }

  public static final Type TYPE = Sys.loadType(BComponentEvent.class);
  @Override public Type getType() { return TYPE; }

  private final int id;
  private final BComponent source;
  private final Slot slot;
  private final Context cx;
}
