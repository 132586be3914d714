// Stand-in for the Niagara framework's javax.baja.sys.BEnum: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

/** An ordinal and its tag within a range. */
public abstract class BEnum extends BSimple implements BIEnum, BIDataValue, Comparable<BEnum>
{
  @Override public int compareTo(BEnum o) { return Integer.compare(getOrdinal(), o.getOrdinal()); }

  public abstract int getOrdinal();
  public abstract String getTag();
  public abstract BEnumRange getRange();

  public String getDisplayTag(Context cx) { return getRange().getDisplayTag(getOrdinal(), cx); }
  @Override public BEnum getEnum() { return this; }
  @Override public String toString(Context cx) { return getDisplayTag(cx); }

  public static final Type TYPE = Sys.loadType(BEnum.class);
}
