// Stand-in for the Niagara framework's javax.baja.schedule.BDaySchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The time schedules of a day: in effect within any of them. */
public class BDaySchedule extends BAbstractSchedule
{
  public static final Type TYPE = Sys.loadType(BDaySchedule.class);
  @Override public Type getType() { return TYPE; }

  /** Adds the time schedule under a new name. */
  public void add(BTimeSchedule t) { add("time?", t); }

  @Override boolean effectiveAt(BAbsTime at) { return anyEffective(at); }
}
