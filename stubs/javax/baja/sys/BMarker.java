// Stand-in for the Niagara framework's javax.baja.sys.BMarker: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

/** The value of a marker tag, which is there or not. */
public final class BMarker extends BSimple implements BIDataValue
{
  public static final BMarker MARKER = new BMarker();
  public static final BMarker DEFAULT = MARKER;
  private BMarker() { }

  @Override public String encodeToString() { return "M"; }
  @Override public BObject decodeFromString(String s) { return MARKER; }

  public static final Type TYPE = Sys.loadType(BMarker.class);
  @Override public Type getType() { return TYPE; }
}
