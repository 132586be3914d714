// Stand-in for the Niagara framework's javax.baja.schedule.BDateSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/**
 * A date: the days of its year, months, days of the month and weekdays together. Each single
 * field is read and set as one ordinal, -1 for any.
 */
public class BDateSchedule extends BAbstractSchedule
{
  public static final Property yearSchedule = newProperty(0, new BYearSchedule(), null);
  public static final Property monthSchedule = newProperty(0, new BMonthSchedule(), null);
  public static final Property daySchedule = newProperty(0, new BDayOfMonthSchedule(), null);
  public static final Property weekdaySchedule = newProperty(0, new BWeekdaySchedule(), null);

  public static final Type TYPE = Sys.loadType(BDateSchedule.class);
  @Override public Type getType() { return TYPE; }

  public BDateSchedule() { }
  public BDateSchedule(int day, BMonth month, int year) { setDay(day); setMonth(month.getOrdinal()); setYear(year); }

  public BMonthSchedule getMonthSchedule() { return (BMonthSchedule) get(monthSchedule); }
  public void setMonthSchedule(BMonthSchedule v) { set(monthSchedule, v, null); }
  public BDayOfMonthSchedule getDaySchedule() { return (BDayOfMonthSchedule) get(daySchedule); }
  public void setDaySchedule(BDayOfMonthSchedule v) { set(daySchedule, v, null); }
  public BWeekdaySchedule getWeekdaySchedule() { return (BWeekdaySchedule) get(weekdaySchedule); }
  public void setWeekdaySchedule(BWeekdaySchedule v) { set(weekdaySchedule, v, null); }

  public int getYear() { return ((BYearSchedule) get(yearSchedule)).getYear(); }
  public void setYear(int v) { ((BYearSchedule) get(yearSchedule)).setYear(v); }
  public int getMonth() { return single(getMonthSchedule()); }
  public void setMonth(int v) { single(getMonthSchedule(), v); }
  public int getDay() { return single(getDaySchedule()); }
  public void setDay(int v) { single(getDaySchedule(), v); }
  public void setWeekday(int v) { single(getWeekdaySchedule(), v); }

  private static int single(BEnumSetSchedule s) { int[] o = s.getSet().getOrdinals(); return o.length == 1 ? o[0] : -1; }
  private static void single(BEnumSetSchedule s, int v) { s.setSet(v < 0 ? BEnumSet.NULL : BEnumSet.make(new int[] { v })); }

  @Override boolean effectiveAt(BAbsTime at) { return allEffective(at); }
}
