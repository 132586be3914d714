// Stand-in for the Niagara framework's javax.baja.sys.BAbsTime: holds only what cloudLink calls.
package javax.baja.sys;

import java.time.Instant;
import javax.baja.timezone.BTimeZone;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import javax.baja.data.BIDataValue;

/**
 * A point in time in a time zone, encoded in ISO 8601 with its offset, such as
 * 2026-12-10T20:35:42.000+00:00; NULL is the epoch.
 */
public final class BAbsTime extends BSimple implements BIDataValue, Comparable<BAbsTime>
{
  public static final BAbsTime NULL = new BAbsTime(0, BTimeZone.UTC);
  public static final BAbsTime DEFAULT = NULL;
  public static final BAbsTime END_OF_TIME = new BAbsTime(ZonedDateTime.parse("9999-12-31T23:59:59.999Z").toInstant().toEpochMilli(), BTimeZone.UTC);

  public static BAbsTime now() { return make(Clock.millis()); }
  public static BAbsTime make() { return now(); }
  public static BAbsTime make(long millis) { return make(millis, BTimeZone.getLocal()); }
  public static BAbsTime make(long millis, BTimeZone zone) { return millis == 0 ? NULL : new BAbsTime(millis, zone); }
  /** The same time in another time zone. */
  public static BAbsTime make(BAbsTime t, BTimeZone zone) { return make(t.millis, zone); }
  public static BAbsTime make(int year, int month, int day, int hour, int min, int sec, int millis, BTimeZone zone)
  {
    ZonedDateTime t = ZonedDateTime.of(year, month + 1, day, hour, min, sec, millis * 1_000_000, zone.getZoneId());
    return make(t.toInstant().toEpochMilli(), zone);
  }
  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec, int millis)
  {
    return make(year, month.getOrdinal(), day, hour, min, sec, millis, BTimeZone.getLocal());
  }
  /** The date of the first in its time zone at the time of day. */
  public static BAbsTime make(BAbsTime date, BTime time)
  {
    ZonedDateTime d = date.toZoned();
    return make(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), date.zone);
  }
  private BAbsTime(long millis, BTimeZone zone) { this.millis = millis; this.zone = zone; }

  public long getMillis() { return millis; }
  public BTimeZone getTimeZone() { return zone; }
  public boolean isNull() { return millis == 0; }
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }
  public BAbsTime add(BRelTime t) { return make(millis + t.getMillis(), zone); }
  public BAbsTime subtract(BRelTime t) { return make(millis - t.getMillis(), zone); }
  /** The same day of the month and time of day a month later (the month's last day when it is shorter). */
  public BAbsTime nextMonth() { return make(toZoned().plusMonths(1).toInstant().toEpochMilli(), zone); }
  /** The time from this one to the given one. */
  public BRelTime delta(BAbsTime t) { return BRelTime.make(t.millis - millis); }
  public ZonedDateTime toZoned() { return Instant.ofEpochMilli(millis).atZone(zone.getZoneId()); }

  public int getYear() { return toZoned().getYear(); }
  public int getDay() { return toZoned().getDayOfMonth(); }
  public int getHour() { return toZoned().getHour(); }
  public int getMinute() { return toZoned().getMinute(); }
  public int getSecond() { return toZoned().getSecond(); }
  public int getMillisecond() { return toZoned().getNano() / 1_000_000; }

  /** Writes the millis and the time zone id. */
  public void encode(java.io.DataOutput out) throws java.io.IOException
  {
    out.writeLong(millis);
    out.writeUTF(zone.getId());
  }

  /** Writes the millis in six bytes. */
  public void encode48(java.io.DataOutput out) throws java.io.IOException
  {
    out.writeShort((int) (millis >>> 32));
    out.writeInt((int) millis);
  }

  @Override public int compareTo(BAbsTime o) { return Long.compare(millis, o.millis); }
  @Override public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime) o).millis == millis; }
  @Override public int hashCode() { return Long.hashCode(millis); }

  @Override public String encodeToString() { return FORMAT.format(toZoned()); }
  @Override public BObject decodeFromString(String s)
  {
    ZonedDateTime t = ZonedDateTime.parse(s.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    return make(t.toInstant().toEpochMilli(), BTimeZone.make(t.getOffset().getId().equals("Z") ? "UTC" : t.getOffset().getId()));
  }

  public static final Type TYPE = Sys.loadType(BAbsTime.class);
  @Override public Type getType() { return TYPE; }

  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
  private final long millis;
  private final BTimeZone zone;
}
