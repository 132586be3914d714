// Stand-in for the Niagara framework's javax.baja.sys.BRelTime: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

/** A duration in milliseconds, encoded as the number of milliseconds. */
public final class BRelTime extends BSimple implements BIDataValue, Comparable<BRelTime>
{
  public static final BRelTime DEFAULT = new BRelTime(0);
  public static final BRelTime SECOND = new BRelTime(1000L);
  public static final BRelTime MINUTE = new BRelTime(60_000L);
  public static final BRelTime HOUR = new BRelTime(3_600_000L);
  public static final BRelTime DAY = new BRelTime(86_400_000L);

  public static BRelTime make(long millis) { return millis == 0 ? DEFAULT : new BRelTime(millis); }
  public static BRelTime makeSeconds(int s) { return make(s * 1000L); }
  public static BRelTime makeMinutes(int m) { return make(m * 60_000L); }
  public static BRelTime makeHours(int h) { return make(h * 3_600_000L); }
  public static BRelTime makeDays(int d) { return make(d * 86_400_000L); }
  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public int getSeconds() { return (int) (millis / 1000L); }
  public int getDays() { return (int) (millis / 86_400_000L); }
  public BRelTime add(BRelTime t) { return make(millis + t.millis); }
  @Override public int compareTo(BRelTime o) { return Long.compare(millis, o.millis); }

  @Override public String encodeToString() { return String.valueOf(millis); }
  @Override public BObject decodeFromString(String s)
  {
    s = s.trim();
    if (s.endsWith("ms")) return make(Long.parseLong(s.substring(0, s.length() - 2).trim()));
    return make(Long.parseLong(s));
  }
  @Override public String toString(Context cx) { return millis + "ms"; }
  @Override public String toString() { return toString(null); }

  public static final Type TYPE = Sys.loadType(BRelTime.class);
  @Override public Type getType() { return TYPE; }
  private final long millis;
}
