// Stand-in for the Niagara framework's javax.baja.sys.BIcon: holds only what cloudLink calls.
package javax.baja.sys;

/** An icon, named by the ord of its image. */
public final class BIcon extends BSimple
{
  public static final BIcon NULL = new BIcon("");
  public static final BIcon DEFAULT = NULL;
  public static BIcon make(String ord) { return ord == null || ord.isEmpty() ? NULL : new BIcon(ord); }
  public static BIcon std(String name) { return make("module://icons/x16/" + name); }
  /** The base icon with the badge over it. */
  public static BIcon make(BIcon base, BIcon badge) { return make(base.ord + ";" + badge.ord); }
  private BIcon(String ord) { this.ord = ord; }

  @Override public String encodeToString() { return ord; }
  @Override public BObject decodeFromString(String s) { return make(s); }

  public static final Type TYPE = Sys.loadType(BIcon.class);
  @Override public Type getType() { return TYPE; }
  private final String ord;
}
