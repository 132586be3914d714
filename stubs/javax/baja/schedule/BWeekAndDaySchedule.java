// Stand-in for the Niagara framework's javax.baja.schedule.BWeekAndDaySchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The days that its months, weekdays and weeks of the month all take, such as the second Tuesday of May. */
public class BWeekAndDaySchedule extends BAbstractSchedule
{
  public static final Property months = newProperty(0, new BMonthSchedule(), null);
  public static final Property weekdays = newProperty(0, new BWeekdaySchedule(), null);
  public static final Property weeksOfMonth = newProperty(0, new BWeekOfMonthSchedule(), null);

  public static final Type TYPE = Sys.loadType(BWeekAndDaySchedule.class);
  @Override public Type getType() { return TYPE; }

  public void setMonths(BMonthSchedule v) { set(months, v, null); }
  public void setWeekdays(BWeekdaySchedule v) { set(weekdays, v, null); }
  public void setWeeksOfMonth(BWeekOfMonthSchedule v) { set(weeksOfMonth, v, null); }

  @Override boolean effectiveAt(BAbsTime at) { return allEffective(at); }
}
