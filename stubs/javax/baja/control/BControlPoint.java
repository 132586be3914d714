// Stand-in for the Niagara framework's javax.baja.control.BControlPoint: holds only what cloudLink calls.
package javax.baja.control;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A point: its out (a status value, declared by the subclass), its facets, its proxy extension and
 * its other point extensions. A writable point computes out from its highest priority non-null
 * input in1..in16, else from its fallback, whenever an input changes.
 */
public abstract class BControlPoint extends BComponent implements BIStatusValue
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property proxyExt = newProperty(0, new BNullProxyExt(), null);

  public static final Type TYPE = Sys.loadType(BControlPoint.class);
  @Override public Type getType() { return TYPE; }

  public BFacets getFacets() { return (BFacets) get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }
  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt) get(proxyExt); }

  public Property getOutProperty() { return getProperty("out"); }
  public BStatusValue getOutStatusValue() { return (BStatusValue) get(getOutProperty()); }
  @Override public BStatusValue getStatusValue() { return getOutStatusValue(); }
  public BStatus getStatus() { return getOutStatusValue().getStatus(); }

  public BPointExtension[] getExtensions() { return getChildren(BPointExtension.class); }

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  /** Recomputes out, then tells the extensions. */
  public void execute()
  {
    onExecute(getOutStatusValue(), null);
    for (BPointExtension e : getExtensions()) e.onExecute(getOutStatusValue(), null);
  }

  /** A read-only point keeps the out its proxy extension gives it; writables compute it. */
  protected void onExecute(BStatusValue out, Context cx)
  {
    if (!(this instanceof BIWritablePoint)) return;
    BStatusValue active = (BStatusValue) get("fallback");
    int level = BPriorityLevel.fallback.getOrdinal();
    for (int i = 1; i <= 16; ++i)
    {
      BStatusValue in = (BStatusValue) get("in" + i);
      if (!in.getStatus().isNull()) { active = in; level = i; break; }
    }
    int keep = out.getStatus().getBits() & (BStatus.ALARM | BStatus.UNACKED_ALARM);
    int bits = active.getStatus().getBits() & ~(BStatus.ALARM | BStatus.UNACKED_ALARM | BStatus.OVERRIDDEN);
    if (level == 1 || level == 8) bits |= BStatus.OVERRIDDEN;
    out.setValueValue(toOutValue(active.getValueValue()));
    out.setStatus(BStatus.make(bits | keep));
  }

  /** The value as out holds it; an enum point gives it the range of its facets. */
  BValue toOutValue(BValue v) { return v; }

  @Override
  public void started() throws Exception { execute(); }

  @Override
  public void changed(Property p, Context cx)
  {
    if (!isRunning() || !(this instanceof BIWritablePoint)) return;
    String n = p.getName();
    if (p == facets || n.equals("fallback") || n.matches("in([1-9]|1[0-6])")) execute();
  }

  /** A link removed from a priority input gives the input up: it becomes null, and out is worked out again. */
  @Override
  public void removed(Property p, BValue old, Context cx)
  {
    String target = old instanceof BLink ? ((BLink) old).getTargetSlotName() : "";
    if (this instanceof BIWritablePoint && target.matches("in([1-9]|1[0-6])")) autoLevel(Integer.parseInt(target.substring(2)));
  }

////////////////////////////////////////////////////////////////
// Priority inputs of the writable subclasses
////////////////////////////////////////////////////////////////

  /** The input of the level: in1..in16, fallback, or null for none. */
  Property inProperty(BPriorityLevel level)
  {
    int o = level.getOrdinal();
    if (o == BPriorityLevel.fallback.getOrdinal()) return getProperty("fallback");
    return o >= 1 && o <= 16 ? getProperty("in" + o) : null;
  }

  BStatusValue inStatusValue(BPriorityLevel level)
  {
    Property p = inProperty(level);
    return p == null ? null : (BStatusValue) get(p);
  }

  /** Writes the value at the level (1 to 16, or 17 for the fallback); a level 8 override ends after the duration, 0 for never. */
  void writeLevel(int level, BValue value, BRelTime duration)
  {
    String name = level == 17 ? "fallback" : "in" + level;
    BStatusValue in = (BStatusValue) get(name).newCopy();
    in.setValueValue(value);
    in.setStatus(BStatus.ok);
    if (level == 8) scheduleAuto(duration);
    set(name, in);
  }

  /** Gives up the level: its input becomes null. */
  void autoLevel(int level)
  {
    BStatusValue in = (BStatusValue) get("in" + level).newCopy();
    in.setStatus(BStatus.nullStatus);
    if (level == 8) scheduleAuto(null);
    set("in" + level, in);
  }

  private void scheduleAuto(BRelTime duration)
  {
    if (overrideTicket != null) overrideTicket.cancel();
    overrideTicket = null;
    boolean expires = duration != null && duration.getMillis() > 0;
    set("overrideExpiration", expires ? BAbsTime.now().add(duration) : BAbsTime.NULL);
    if (expires) overrideTicket = Clock.schedule(this, duration, getAction("auto"), null);
  }

  @Override
  public void stopped() throws Exception
  {
    if (overrideTicket != null) overrideTicket.cancel();
  }

  private Clock.Ticket overrideTicket;
}
