// Stand-in for the Niagara framework's javax.baja.sys.BFloat: holds only what cloudLink calls.
package javax.baja.sys;

public final class BFloat extends BNumber
{
  public static final BFloat DEFAULT = new BFloat(0f);
  public static BFloat make(float v) { return new BFloat(v); }
  public static BFloat make(String s) { return make(Float.parseFloat(s.trim())); }
  private BFloat(float v) { this.v = v; }

  @Override public float getFloat() { return v; }
  @Override public double getDouble() { return v; }
  @Override public String encodeToString() { return String.valueOf(v); }
  @Override public BObject decodeFromString(String s) { return make(Float.parseFloat(s.trim())); }

  public static final Type TYPE = Sys.loadType(BFloat.class);
  @Override public Type getType() { return TYPE; }
  private final float v;
}
