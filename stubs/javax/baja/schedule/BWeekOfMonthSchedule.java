// Stand-in for the Niagara framework's javax.baja.schedule.BWeekOfMonthSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import java.time.ZonedDateTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Weeks of the month, each seven days: 1 to 5 counted from the first day (7 to 11 the same), 6 and
 * 12 the last seven days, 13 to 15 the second to fourth seven days counted from the end.
 */
public class BWeekOfMonthSchedule extends BEnumSetSchedule
{
  public static final Type TYPE = Sys.loadType(BWeekOfMonthSchedule.class);
  @Override public Type getType() { return TYPE; }

  @Override
  boolean matches(int ordinal, ZonedDateTime t)
  {
    int week = ordinal > 6 && ordinal <= 12 ? ordinal - 6 : ordinal;
    if (week == 6) return weekFromEnd(t) == 1;
    if (week > 12) return weekFromEnd(t) == week - 11;
    return (t.getDayOfMonth() - 1) / 7 + 1 == week;
  }
}
