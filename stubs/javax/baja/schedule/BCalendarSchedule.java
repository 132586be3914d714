// Stand-in for the Niagara framework's javax.baja.schedule.BCalendarSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A control schedule of days, such as holidays: in effect on any of the day schedules it holds. */
public class BCalendarSchedule extends BControlSchedule
{
  public static final Type TYPE = Sys.loadType(BCalendarSchedule.class);
  @Override public Type getType() { return TYPE; }

  public BAbstractSchedule[] getSchedules() { return getChildren(BAbstractSchedule.class); }

  @Override boolean effectiveAt(BAbsTime at) { return anyEffective(at); }
}
