// Stand-in for the Niagara framework's javax.baja.util.BDaysOfWeekBits: holds only what cloudLink calls.
package javax.baja.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A set of weekdays, bit 0 for Sunday; encoded as the day names joined by '|'. */
public final class BDaysOfWeekBits extends BSimple
{
  public static final BDaysOfWeekBits sunday = new BDaysOfWeekBits(0x01);
  public static final BDaysOfWeekBits monday = new BDaysOfWeekBits(0x02);
  public static final BDaysOfWeekBits tuesday = new BDaysOfWeekBits(0x04);
  public static final BDaysOfWeekBits wednesday = new BDaysOfWeekBits(0x08);
  public static final BDaysOfWeekBits thursday = new BDaysOfWeekBits(0x10);
  public static final BDaysOfWeekBits friday = new BDaysOfWeekBits(0x20);
  public static final BDaysOfWeekBits saturday = new BDaysOfWeekBits(0x40);
  public static final BDaysOfWeekBits ALL = new BDaysOfWeekBits(0x7f);
  public static final BDaysOfWeekBits DEFAULT = ALL;

  public static BDaysOfWeekBits make(int bits) { return new BDaysOfWeekBits(bits & 0x7f); }
  private BDaysOfWeekBits(int bits) { this.bits = bits; }

  public int getBits() { return bits; }
  /** True when the day, 0 for Sunday, is in the set. */
  public boolean includes(int weekday) { return (bits & (1 << weekday)) != 0; }

  @Override
  public String encodeToString()
  {
    List<String> days = new ArrayList<>();
    for (int i = 0; i < 7; ++i) if (includes(i)) days.add(NAMES.get(i));
    return String.join("|", days);
  }

  @Override
  public BObject decodeFromString(String s)
  {
    int b = 0;
    for (String d : s.split("\\|")) if (!d.trim().isEmpty()) b |= 1 << NAMES.indexOf(d.trim());
    return make(b);
  }

  public static final Type TYPE = Sys.loadType(BDaysOfWeekBits.class);
  @Override public Type getType() { return TYPE; }

  private static final List<String> NAMES = Arrays.asList("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday");
  private final int bits;
}
