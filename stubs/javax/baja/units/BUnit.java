// Stand-in for the Niagara framework's javax.baja.units.BUnit: holds only what cloudLink calls.
package javax.baja.units;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A unit of measure, such as millisecond (ms) or day (d), encoded as its name; NULL has no name. */
public final class BUnit extends BSimple implements BIDataValue
{
  public static final BUnit NULL = new BUnit("", "");
  public static final BUnit DEFAULT = NULL;

  /** The unit of the database with the name; see UnitDatabase.getUnit. */
  public static BUnit getUnit(String name) { return UnitDatabase.getUnit(name); }

  BUnit(String name, String symbol)
  {
    this.name = name;
    this.symbol = symbol;
  }

  public boolean isNull() { return name.isEmpty(); }
  @Override public String toString(Context cx) { return symbol; }

  @Override public String encodeToString() { return name; }
  @Override public BObject decodeFromString(String s) { return s.isEmpty() ? NULL : UnitDatabase.getUnit(s); }

  public static final Type TYPE = Sys.loadType(BUnit.class);
  @Override public Type getType() { return TYPE; }

  private final String name;
  private final String symbol;
}
