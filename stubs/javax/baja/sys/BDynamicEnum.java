// Stand-in for the Niagara framework's javax.baja.sys.BDynamicEnum: holds only what cloudLink calls.
package javax.baja.sys;

/** An ordinal within a range given per value. Encoded as "ordinal@range". */
public final class BDynamicEnum extends BEnum
{
  public static final BDynamicEnum DEFAULT = new BDynamicEnum(0, BEnumRange.DEFAULT);
  public static BDynamicEnum make(int ordinal) { return new BDynamicEnum(ordinal, BEnumRange.DEFAULT); }
  public static BDynamicEnum make(int ordinal, BEnumRange range) { return new BDynamicEnum(ordinal, range == null ? BEnumRange.DEFAULT : range); }
  public static BDynamicEnum make(BEnum e) { return make(e.getOrdinal(), e.getRange()); }
  private BDynamicEnum(int ordinal, BEnumRange range) { this.ordinal = ordinal; this.range = range; }

  @Override public int getOrdinal() { return ordinal; }
  @Override public String getTag() { return range.getTag(ordinal); }
  @Override public BEnumRange getRange() { return range; }

  @Override public String encodeToString() { return range.isNull() ? String.valueOf(ordinal) : ordinal + "@" + range.encodeToString(); }
  @Override public BObject decodeFromString(String s)
  {
    int at = s.indexOf('@');
    if (at < 0) return make(Integer.parseInt(s.trim()));
    return make(Integer.parseInt(s.substring(0, at)), (BEnumRange) BEnumRange.DEFAULT.decodeFromString(s.substring(at + 1)));
  }

  public static final Type TYPE = Sys.loadType(BDynamicEnum.class);
  @Override public Type getType() { return TYPE; }
  private final int ordinal;
  private final BEnumRange range;
}
