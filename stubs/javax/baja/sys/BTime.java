// Stand-in for the Niagara framework's javax.baja.sys.BTime: holds only what cloudLink calls.
package javax.baja.sys;

import java.time.LocalTime;
import javax.baja.data.BIDataValue;

/** A time of day, encoded as HH:mm:ss.SSS. */
public final class BTime extends BSimple implements BIDataValue, Comparable<BTime>
{
  public static final BTime MIDNIGHT = new BTime(LocalTime.MIDNIGHT);
  public static final BTime DEFAULT = MIDNIGHT;

  public static BTime make(int hour, int min, int sec) { return make(hour, min, sec, 0); }
  public static BTime make(int hour, int min, int sec, int millis) { return new BTime(LocalTime.of(hour, min, sec, millis * 1_000_000)); }
  public static BTime make(long millisOfDay) { return new BTime(LocalTime.ofNanoOfDay((millisOfDay % 86_400_000L) * 1_000_000L)); }
  public static BTime make(BAbsTime t) { return new BTime(t.toZoned().toLocalTime()); }
  private BTime(LocalTime t) { this.t = t; }

  public int getHour() { return t.getHour(); }
  public int getMinute() { return t.getMinute(); }
  public int getSecond() { return t.getSecond(); }
  public int getMillisecond() { return t.getNano() / 1_000_000; }
  public long getTimeOfDayMillis() { return t.toNanoOfDay() / 1_000_000L; }
  /** The time of day that far later, past midnight coming round. */
  public BTime add(BRelTime r) { return make(Math.floorMod(getTimeOfDayMillis() + r.getMillis(), 86_400_000L)); }
  public boolean isBefore(BTime o) { return t.isBefore(o.t); }
  public boolean isAfter(BTime o) { return t.isAfter(o.t); }
  @Override public int compareTo(BTime o) { return t.compareTo(o.t); }

  @Override public String encodeToString() { return String.format("%02d:%02d:%02d.%03d", getHour(), getMinute(), getSecond(), getMillisecond()); }
  @Override public BObject decodeFromString(String s) { return new BTime(LocalTime.parse(s.trim())); }

  public static final Type TYPE = Sys.loadType(BTime.class);
  @Override public Type getType() { return TYPE; }
  private final LocalTime t;
}
