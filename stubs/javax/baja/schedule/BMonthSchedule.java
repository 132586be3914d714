// Stand-in for the Niagara framework's javax.baja.schedule.BMonthSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import java.time.ZonedDateTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Months: 0 for January to 11 for December, 12 for the odd months, 13 for the even ones. */
public class BMonthSchedule extends BEnumSetSchedule
{
  public static final Type TYPE = Sys.loadType(BMonthSchedule.class);
  @Override public Type getType() { return TYPE; }

  @Override
  boolean matches(int ordinal, ZonedDateTime t)
  {
    int month = t.getMonthValue() - 1;
    return ordinal == month || ordinal == 12 && month % 2 == 0 || ordinal == 13 && month % 2 == 1;
  }
}
