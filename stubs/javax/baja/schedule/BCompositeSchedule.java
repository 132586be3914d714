// Stand-in for the Niagara framework's javax.baja.schedule.BCompositeSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Schedules held together: in effect when any of them is. */
public class BCompositeSchedule extends BAbstractSchedule
{
  public static final Type TYPE = Sys.loadType(BCompositeSchedule.class);
  @Override public Type getType() { return TYPE; }

  public BAbstractSchedule[] getSchedules() { return getChildren(BAbstractSchedule.class); }

  /** Adds the schedule under a new name. */
  public void add(BAbstractSchedule s) { add("schedule?", s); }

  @Override boolean effectiveAt(BAbsTime at) { return anyEffective(at); }
}
