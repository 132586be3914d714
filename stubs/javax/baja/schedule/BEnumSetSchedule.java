// Stand-in for the Niagara framework's javax.baja.schedule.BEnumSetSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import java.time.ZonedDateTime;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/** The days whose month, day, weekday or week is in a set of ordinals; an empty set takes any day. */
public abstract class BEnumSetSchedule extends BAbstractSchedule
{
  public static final Property set = newProperty(0, BEnumSet.NULL, null);

  public static final Type TYPE = Sys.loadType(BEnumSetSchedule.class);

  public BEnumSet getSet() { return (BEnumSet) get(set); }
  public void setSet(BEnumSet v) { set(set, v, null); }

  @Override
  boolean effectiveAt(BAbsTime at)
  {
    int[] ordinals = getSet().getOrdinals();
    if (ordinals.length == 0) return true;
    ZonedDateTime t = at.toZoned();
    for (int o : ordinals) if (matches(o, t)) return true;
    return false;
  }

  /** Whether the ordinal takes the day of that time. */
  abstract boolean matches(int ordinal, ZonedDateTime t);

  /** The day's week of the month counted from its end: 1 for the last seven days. */
  static int weekFromEnd(ZonedDateTime t) { return (t.toLocalDate().lengthOfMonth() - t.getDayOfMonth()) / 7 + 1; }
}
