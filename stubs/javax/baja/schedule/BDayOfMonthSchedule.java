// Stand-in for the Niagara framework's javax.baja.schedule.BDayOfMonthSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import java.time.ZonedDateTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Days of the month: 1 to 31, 32 for the last day, 33 for the last seven, 34 for the odd days, 35 for the even ones. */
public class BDayOfMonthSchedule extends BEnumSetSchedule
{
  public static final Type TYPE = Sys.loadType(BDayOfMonthSchedule.class);
  @Override public Type getType() { return TYPE; }

  @Override
  boolean matches(int ordinal, ZonedDateTime t)
  {
    int day = t.getDayOfMonth(), last = t.toLocalDate().lengthOfMonth();
    return ordinal == day || ordinal == 32 && day == last || ordinal == 33 && weekFromEnd(t) == 1
      || ordinal == 34 && day % 2 == 1 || ordinal == 35 && day % 2 == 0;
  }
}
