// Stand-in for the Niagara framework's javax.baja.sys.BBoolean: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BBoolean extends BSimple implements BIBoolean, BIDataValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;
  public static BBoolean make(boolean b) { return b ? TRUE : FALSE; }
  public static BBoolean make(String s) { return make(Boolean.parseBoolean(s.trim())); }
  /** The boolean of "true" (in any case); false for anything else. */
  public static boolean decode(String s) { return Boolean.parseBoolean(s.trim()); }
  private BBoolean(boolean b) { this.b = b; }

  @Override public boolean getBoolean() { return b; }
  @Override public String encodeToString() { return String.valueOf(b); }
  @Override public BObject decodeFromString(String s)
  {
    if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException("Invalid boolean: " + s);
    return make(s.equals("true"));
  }

  public static final Type TYPE = Sys.loadType(BBoolean.class);
  @Override public Type getType() { return TYPE; }
  private final boolean b;
}
