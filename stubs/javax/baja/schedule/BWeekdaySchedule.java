// Stand-in for the Niagara framework's javax.baja.schedule.BWeekdaySchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import java.time.ZonedDateTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Weekdays: 0 for Sunday to 6 for Saturday. */
public class BWeekdaySchedule extends BEnumSetSchedule
{
  public static final Type TYPE = Sys.loadType(BWeekdaySchedule.class);
  @Override public Type getType() { return TYPE; }

  @Override boolean matches(int ordinal, ZonedDateTime t) { return ordinal == t.getDayOfWeek().getValue() % 7; }
}
