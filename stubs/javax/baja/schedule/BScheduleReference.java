// Stand-in for the Niagara framework's javax.baja.schedule.BScheduleReference: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The days of another schedule, such as a calendar of holidays, named by its ord (ref). */
public class BScheduleReference extends BAbstractSchedule
{
  public static final Property ref = newProperty(0, BOrd.NULL, null);

  public static final Type TYPE = Sys.loadType(BScheduleReference.class);
  @Override public Type getType() { return TYPE; }

  /** The schedule the ref resolves to, or null. */
  public BAbstractSchedule getSchedule()
  {
    BOrd o = (BOrd) get(ref);
    if (o.isNull()) return null;
    BObject target = o.get();
    return target instanceof BAbstractSchedule ? (BAbstractSchedule) target : null;
  }

  @Override
  boolean effectiveAt(BAbsTime at)
  {
    BAbstractSchedule s = getSchedule();
    return s != null && s.isEffective(at);
  }
}
