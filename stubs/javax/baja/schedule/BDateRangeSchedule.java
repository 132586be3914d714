// Stand-in for the Niagara framework's javax.baja.schedule.BDateRangeSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import java.time.ZonedDateTime;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The days from a start date to an end date, both taken. A field that a date leaves open (-1) takes
 * the day's own, so a range without years comes back each year, and one that ends before it starts
 * runs over the turn of the year.
 */
public class BDateRangeSchedule extends BAbstractSchedule
{
  public static final Property start = newProperty(0, new BDateSchedule(), null);
  public static final Property end = newProperty(0, new BDateSchedule(), null);

  public static final Type TYPE = Sys.loadType(BDateRangeSchedule.class);
  @Override public Type getType() { return TYPE; }

  public BDateSchedule getStart() { return (BDateSchedule) get(start); }
  public void setStart(BDateSchedule v) { set(start, v, null); }
  public BDateSchedule getEnd() { return (BDateSchedule) get(end); }
  public void setEnd(BDateSchedule v) { set(end, v, null); }

  @Override
  boolean effectiveAt(BAbsTime at)
  {
    ZonedDateTime t = at.toZoned();
    int day = key(t, -1, -1, -1), from = key(t, getStart().getYear(), getStart().getMonth(), getStart().getDay());
    int to = key(t, getEnd().getYear(), getEnd().getMonth(), getEnd().getDay());
    return from <= to ? from <= day && day <= to : day >= from || day <= to;
  }

  /** The date as yyyymmdd (months from 0), its open fields taken from the time. */
  private static int key(ZonedDateTime t, int year, int month, int day)
  {
    return (year < 0 ? t.getYear() : year) * 10000 + (month < 0 ? t.getMonthValue() - 1 : month) * 100 + (day < 0 ? t.getDayOfMonth() : day);
  }
}
