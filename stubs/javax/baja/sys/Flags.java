// Stand-in for the Niagara framework's javax.baja.sys.Flags: holds only what cloudLink calls.
package javax.baja.sys;

public final class Flags
{
  public static final int READONLY = 0x1;
  public static final int TRANSIENT = 0x2;
  public static final int HIDDEN = 0x4;
  public static final int SUMMARY = 0x8;
  public static final int ASYNC = 0x10;
  public static final int NO_RUN = 0x20;
  public static final int DEFAULT_ON_CLONE = 0x40;
  public static final int CONFIRM_REQUIRED = 0x80;
  public static final int OPERATOR = 0x100;
  public static final int EXECUTE_ON_CHANGE = 0x200;
  public static final int FAN_IN = 0x400;
  public static final int NO_AUDIT = 0x800;
  public static final int COMPOSITE = 0x1000;
  public static final int REMOVE_ON_CLONE = 0x2000;
  public static final int METADATA = 0x4000;
  public static final int LINK_TARGET = 0x8000;
  public static final int NON_CRITICAL = 0x10000;

  private static final String[] NAMES = { "r", "t", "h", "s", "a", "n", "d", "c", "o", "x", "f", "A", "p", "R", "m", "L", "N" };

  public static boolean isReadonly(BComplex c, Slot s) { return (c.getFlags(s) & READONLY) != 0; }
  public static boolean isOperator(BComplex c, Slot s) { return (c.getFlags(s) & OPERATOR) != 0; }

  public static String encodeToString(int flags)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < NAMES.length; ++i)
      if ((flags & (1 << i)) != 0) sb.append(NAMES[i]);
    return sb.toString();
  }

  public static int decodeFromString(String s)
  {
    int flags = 0;
    for (char ch : s.toCharArray())
    {
      int i = java.util.Arrays.asList(NAMES).indexOf(String.valueOf(ch));
      if (i < 0) throw new IllegalArgumentException("Invalid flags: " + s);
      flags |= 1 << i;
    }
    return flags;
  }

  private Flags() {}
}
