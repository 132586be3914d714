// Stand-in for the Niagara framework's javax.baja.status.BStatus: holds only what cloudLink calls.
package javax.baja.status;

import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Status bits of a value, encoded as the names of the bits set, such as {fault,stale}. */
public final class BStatus extends BSimple
{
  public static final int DISABLED = 0x01;
  public static final int FAULT = 0x02;
  public static final int DOWN = 0x04;
  public static final int ALARM = 0x08;
  public static final int STALE = 0x10;
  public static final int OVERRIDDEN = 0x20;
  public static final int NULL = 0x40;
  public static final int UNACKED_ALARM = 0x80;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus disabled = new BStatus(DISABLED);
  public static final BStatus fault = new BStatus(FAULT);
  public static final BStatus down = new BStatus(DOWN);
  public static final BStatus alarm = new BStatus(ALARM);
  public static final BStatus stale = new BStatus(STALE);
  public static final BStatus overridden = new BStatus(OVERRIDDEN);
  public static final BStatus nullStatus = new BStatus(NULL);
  public static final BStatus DEFAULT = ok;

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }
  public static BStatus make(BStatus s, int bit, boolean set) { return make(set ? s.bits | bit : s.bits & ~bit); }
  public static BStatus makeFault(BStatus s, boolean set) { return make(s, FAULT, set); }
  public static BStatus makeDown(BStatus s, boolean set) { return make(s, DOWN, set); }
  private BStatus(int bits) { this.bits = bits; }

  public int getBits() { return bits; }
  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }
  public boolean isDown() { return (bits & DOWN) != 0; }
  public boolean isAlarm() { return (bits & ALARM) != 0; }
  public boolean isNull() { return (bits & NULL) != 0; }

  @Override
  public String encodeToString()
  {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < NAMES.length; ++i) if ((bits & (1 << i)) != 0) names.add(NAMES[i]);
    return names.isEmpty() ? "{ok}" : "{" + String.join(",", names) + "}";
  }

  @Override
  public BObject decodeFromString(String s)
  {
    int b = 0;
    for (String n : s.replace("{", "").replace("}", "").split(","))
    {
      n = n.trim();
      if (n.isEmpty() || n.equals("ok")) continue;
      int i = java.util.Arrays.asList(NAMES).indexOf(n);
      if (i < 0) throw new IllegalArgumentException("Invalid status: " + s);
      b |= 1 << i;
    }
    return make(b);
  }

  public static final Type TYPE = Sys.loadType(BStatus.class);
  @Override public Type getType() { return TYPE; }

  private static final String[] NAMES = { "disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm" };
  private final int bits;
}
