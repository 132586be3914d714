// Stand-in for the Niagara framework's javax.baja.control.trigger.BIntervalTriggerMode: holds only what cloudLink calls.
package javax.baja.control.trigger;

import java.time.ZonedDateTime;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

/** A trigger that fires every interval on the allowed days, encoded as "interval;millis;days". */
public final class BIntervalTriggerMode extends BTriggerMode
{
  public static final BIntervalTriggerMode DEFAULT = new BIntervalTriggerMode(BRelTime.MINUTE, BDaysOfWeekBits.ALL);
  public static BIntervalTriggerMode make(BRelTime interval) { return make(interval, BDaysOfWeekBits.ALL); }
  public static BIntervalTriggerMode make(BRelTime interval, BDaysOfWeekBits days) { return new BIntervalTriggerMode(interval, days); }
  private BIntervalTriggerMode(BRelTime interval, BDaysOfWeekBits days)
  {
    if (interval.getMillis() <= 0) throw new IllegalArgumentException("Interval must be positive: " + interval);
    this.interval = interval;
    this.days = days;
  }

  public BRelTime getInterval() { return interval; }

  @Override
  public BAbsTime getNextTrigger(BAbsTime after)
  {
    BAbsTime t = after.add(interval);
    ZonedDateTime z = onAllowedDay(t.toZoned(), days);
    return z == null ? BAbsTime.END_OF_TIME : BAbsTime.make(z.toInstant().toEpochMilli());
  }

  @Override public String encodeToString() { return "interval;" + interval.getMillis() + ';' + days.encodeToString(); }
  @Override
  public BObject decodeFromString(String s)
  {
    String[] p = s.split(";", -1);
    if (p.length != 3 || !p[0].equals("interval")) throw new IllegalArgumentException("Invalid interval trigger mode: " + s);
    return make(BRelTime.make(Long.parseLong(p[1])), (BDaysOfWeekBits) BDaysOfWeekBits.ALL.decodeFromString(p[2]));
  }

  public static final Type TYPE = Sys.loadType(BIntervalTriggerMode.class);
  @Override public Type getType() { return TYPE; }

  private final BRelTime interval;
  private final BDaysOfWeekBits days;
}
