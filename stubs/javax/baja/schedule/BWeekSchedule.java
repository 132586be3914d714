// Stand-in for the Niagara framework's javax.baja.schedule.BWeekSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/** A daily schedule per weekday, each on the days of its weekday, named after it. */
public class BWeekSchedule extends BAbstractSchedule
{
  public static final Property sunday = newProperty(0, weekday(0), null);
  public static final Property monday = newProperty(0, weekday(1), null);
  public static final Property tuesday = newProperty(0, weekday(2), null);
  public static final Property wednesday = newProperty(0, weekday(3), null);
  public static final Property thursday = newProperty(0, weekday(4), null);
  public static final Property friday = newProperty(0, weekday(5), null);
  public static final Property saturday = newProperty(0, weekday(6), null);

  public static final Type TYPE = Sys.loadType(BWeekSchedule.class);
  @Override public Type getType() { return TYPE; }

  private static BDailySchedule weekday(int ordinal)
  {
    BWeekdaySchedule days = new BWeekdaySchedule();
    days.setSet(BEnumSet.make(new int[] { ordinal }));
    BDailySchedule daily = new BDailySchedule();
    daily.setDays(days);
    return daily;
  }

  /** The times of the weekday. */
  public BDaySchedule get(BWeekday weekday) { return ((BDailySchedule) get(weekday.getTag())).getDay(); }

  /** The daily schedules from Sunday to Saturday. */
  public BDailySchedule[] schedulesInOrder(Context cx) { return getChildren(BDailySchedule.class); }

  @Override boolean effectiveAt(BAbsTime at) { return anyEffective(at); }
}
