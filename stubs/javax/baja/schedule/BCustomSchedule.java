// Stand-in for the Niagara framework's javax.baja.schedule.BCustomSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The days that its year, months, days of the month, weekdays and weeks of the month all take. */
public class BCustomSchedule extends BAbstractSchedule
{
  public static final Property year = newProperty(0, new BYearSchedule(), null);
  public static final Property months = newProperty(0, new BMonthSchedule(), null);
  public static final Property daysOfMonth = newProperty(0, new BDayOfMonthSchedule(), null);
  public static final Property weekdays = newProperty(0, new BWeekdaySchedule(), null);
  public static final Property weeksOfMonth = newProperty(0, new BWeekOfMonthSchedule(), null);

  public static final Type TYPE = Sys.loadType(BCustomSchedule.class);
  @Override public Type getType() { return TYPE; }

  public BYearSchedule getYear() { return (BYearSchedule) get(year); }
  public void setYear(BYearSchedule v) { set(year, v, null); }
  public BMonthSchedule getMonths() { return (BMonthSchedule) get(months); }
  public void setMonths(BMonthSchedule v) { set(months, v, null); }
  public BDayOfMonthSchedule getDaysOfMonth() { return (BDayOfMonthSchedule) get(daysOfMonth); }
  public void setDaysOfMonth(BDayOfMonthSchedule v) { set(daysOfMonth, v, null); }
  public BWeekdaySchedule getWeekdays() { return (BWeekdaySchedule) get(weekdays); }
  public void setWeekdays(BWeekdaySchedule v) { set(weekdays, v, null); }
  public BWeekOfMonthSchedule getWeeksOfMonth() { return (BWeekOfMonthSchedule) get(weeksOfMonth); }
  public void setWeeksOfMonth(BWeekOfMonthSchedule v) { set(weeksOfMonth, v, null); }

  @Override boolean effectiveAt(BAbsTime at) { return allEffective(at); }
}
