// Stand-in for the Niagara framework's javax.baja.control.trigger.BDailyTriggerMode: holds only what cloudLink calls.
package javax.baja.control.trigger;

import java.time.ZonedDateTime;
import java.util.concurrent.ThreadLocalRandom;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

/**
 * A trigger that fires once a day at a time on the allowed days, delayed by a random part of the
 * randomization; encoded as "daily;HH:mm:ss.SSS;days;randomizationMillis".
 */
public final class BDailyTriggerMode extends BTriggerMode
{
  public static final BDailyTriggerMode DEFAULT = new BDailyTriggerMode(BTime.MIDNIGHT, BDaysOfWeekBits.ALL, BRelTime.DEFAULT);
  public static BDailyTriggerMode make(BTime time, BDaysOfWeekBits days, BRelTime randomization) { return new BDailyTriggerMode(time, days, randomization); }
  private BDailyTriggerMode(BTime time, BDaysOfWeekBits days, BRelTime randomization)
  {
    this.time = time;
    this.days = days;
    this.randomization = randomization;
  }

  @Override
  public BAbsTime getNextTrigger(BAbsTime after)
  {
    ZonedDateTime from = after.toZoned();
    ZonedDateTime t = from.toLocalDate().atStartOfDay(from.getZone()).plusNanos(time.getTimeOfDayMillis() * 1_000_000L);
    if (!t.isAfter(from)) t = t.plusDays(1);
    for (int i = 0; i < 7 && !days.includes(t.getDayOfWeek().getValue() % 7); ++i) t = t.plusDays(1);
    if (!days.includes(t.getDayOfWeek().getValue() % 7)) return BAbsTime.END_OF_TIME;
    long r = randomization.getMillis() > 0 ? ThreadLocalRandom.current().nextLong(randomization.getMillis()) : 0;
    return BAbsTime.make(t.toInstant().toEpochMilli() + r);
  }

  @Override public String encodeToString() { return "daily;" + time.encodeToString() + ';' + days.encodeToString() + ';' + randomization.getMillis(); }
  @Override
  public BObject decodeFromString(String s)
  {
    String[] p = s.split(";", -1);
    if (p.length != 4 || !p[0].equals("daily")) throw new IllegalArgumentException("Invalid daily trigger mode: " + s);
    return make((BTime) BTime.DEFAULT.decodeFromString(p[1]), (BDaysOfWeekBits) BDaysOfWeekBits.ALL.decodeFromString(p[2]),
      BRelTime.make(Long.parseLong(p[3])));
  }

  public static final Type TYPE = Sys.loadType(BDailyTriggerMode.class);
  @Override public Type getType() { return TYPE; }

  private final BTime time;
  private final BDaysOfWeekBits days;
  private final BRelTime randomization;
}
