// Stand-in for the Niagara framework's javax.baja.units.UnitDatabase: holds only what cloudLink calls.
package javax.baja.units;

import java.util.LinkedHashMap;
import java.util.Map;

/** The units the station knows, by name. */
public final class UnitDatabase
{
  /** The unit with the name; IllegalArgumentException when there is none. */
  public static BUnit getUnit(String name)
  {
    BUnit u = units.get(name);
    if (u == null) throw new IllegalArgumentException("Unknown unit: " + name);
    return u;
  }

  private static void add(String name, String symbol) { units.put(name, new BUnit(name, symbol)); }

  private static final Map<String, BUnit> units = new LinkedHashMap<>();
  static
  {
    add("millisecond", "ms");
    add("second", "s");
    add("minute", "min");
    add("hour", "h");
    add("day", "d");
    add("byte", "B");
    add("kilobyte", "kB");
    add("megabyte", "MB");
    add("percent", "%");
    add("celsius", "\u00b0C");
    add("fahrenheit", "\u00b0F");
    add("kilowatt", "kW");
    add("kilowatt hour", "kWh");
  }

  private UnitDatabase() { }
}
