// Stand-in for the Niagara framework's javax.baja.sys.BInteger: holds only what cloudLink calls.
package javax.baja.sys;

public final class BInteger extends BNumber
{
  public static final BInteger DEFAULT = new BInteger(0);
  public static BInteger make(int v) { return new BInteger(v); }
  public static BInteger make(String s) { return make(Integer.parseInt(s.trim())); }
  private BInteger(int v) { this.v = v; }

  @Override public int getInt() { return v; }
  @Override public double getDouble() { return v; }
  @Override public String encodeToString() { return String.valueOf(v); }
  @Override public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim())); }

  public static final Type TYPE = Sys.loadType(BInteger.class);
  @Override public Type getType() { return TYPE; }
  private final int v;
}
