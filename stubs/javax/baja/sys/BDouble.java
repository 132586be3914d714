// Stand-in for the Niagara framework's javax.baja.sys.BDouble: holds only what cloudLink calls.
package javax.baja.sys;

public final class BDouble extends BNumber
{
  public static final BDouble DEFAULT = new BDouble(0d);
  public static BDouble make(double v) { return new BDouble(v); }
  public static BDouble make(String s) { return make(Double.parseDouble(s.trim())); }
  private BDouble(double v) { this.v = v; }

  @Override public double getDouble() { return v; }
  @Override public String encodeToString() { return String.valueOf(v); }
  @Override public BObject decodeFromString(String s) { return make(Double.parseDouble(s.trim())); }

  public static final Type TYPE = Sys.loadType(BDouble.class);
  @Override public Type getType() { return TYPE; }
  private final double v;
}
