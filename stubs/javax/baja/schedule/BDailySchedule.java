// Stand-in for the Niagara framework's javax.baja.schedule.BDailySchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The times of a day (day) on the days that a schedule of days (days) gives. */
public class BDailySchedule extends BAbstractSchedule
{
  public static final Property days = newProperty(0, new BDateSchedule(), null);
  public static final Property day = newProperty(0, new BDaySchedule(), null);

  public static final Type TYPE = Sys.loadType(BDailySchedule.class);
  @Override public Type getType() { return TYPE; }

  public BAbstractSchedule getDays() { return (BAbstractSchedule) get(days); }
  public void setDays(BAbstractSchedule v) { set(days, v, null); }
  public BDaySchedule getDay() { return (BDaySchedule) get(day); }

  @Override boolean effectiveAt(BAbsTime at) { return getDays().isEffective(at) && getDay().isEffective(at); }
}
