// Stand-in for the Niagara framework's javax.baja.sys.BLong: holds only what cloudLink calls.
package javax.baja.sys;

public final class BLong extends BNumber
{
  public static final BLong DEFAULT = new BLong(0L);
  public static BLong make(long v) { return new BLong(v); }
  private BLong(long v) { this.v = v; }

  @Override public long getLong() { return v; }
  @Override public double getDouble() { return v; }
  @Override public String encodeToString() { return String.valueOf(v); }
  @Override public BObject decodeFromString(String s) { return make(Long.parseLong(s.trim())); }

  public static final Type TYPE = Sys.loadType(BLong.class);
  @Override public Type getType() { return TYPE; }
  private final long v;
}
