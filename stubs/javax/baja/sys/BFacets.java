// Stand-in for the Niagara framework's javax.baja.sys.BFacets: holds only what cloudLink calls.
package javax.baja.sys;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named simple values describing a slot. Encoded as "name=typeSpec:value|name=typeSpec:value"
 * with '|' and '=' in values escaped as $7c and $3d.
 */
public final class BFacets extends BSimple implements Context
{
  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());
  public static final BFacets DEFAULT = NULL;

  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String PRECISION = "precision";
  public static final String UNITS = "units";
  public static final String RANGE = "range";
  public static final String TRUE_TEXT = "trueText";
  public static final String FALSE_TEXT = "falseText";
  public static final String FIELD_EDITOR = "fieldEditor";
  public static final String MULTI_LINE = "multiLine";
  public static final String SECURITY = "security";
  public static final String SHOW_MILLISECONDS = "showMilliseconds";
  public static final String TARGET_TYPE = "targetType";

  public static BFacets make(String name, BObject value) { return NULL.with(name, value); }
  public static BFacets make(String name, String value) { return make(name, BString.make(value)); }
  public static BFacets make(String name, boolean value) { return make(name, BBoolean.make(value)); }
  public static BFacets make(String name, int value) { return make(name, BInteger.make(value)); }
  public static BFacets make(String name, long value) { return make(name, BLong.make(value)); }
  public static BFacets make(String name, double value) { return make(name, BDouble.make(value)); }

  /** Facets from their encoded string. */
  public static BFacets make(String encoded) throws java.io.IOException { return encoded == null ? NULL : (BFacets) NULL.decodeFromString(encoded); }
  public static BFacets make(String n1, BObject v1, String n2, BObject v2) { return make(n1, v1).with(n2, v2); }
  /** The facets with the value set under the name. */
  public static BFacets make(BFacets facets, String name, BObject value) { return (facets == null ? NULL : facets).with(name, value); }

  public static BFacets make(String[] names, BObject[] values)
  {
    BFacets f = NULL;
    for (int i = 0; i < names.length; ++i) f = f.with(names[i], values[i]);
    return f;
  }

  public static BFacets make(Map<String, BObject> map)
  {
    return new BFacets(new LinkedHashMap<>(map));
  }

  /** Both facets, the second's values winning. */
  public static BFacets make(BFacets a, BFacets b)
  {
    if (a == null) return b;
    if (b == null) return a;
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>(a.map);
    m.putAll(b.map);
    return new BFacets(m);
  }

  private BFacets(LinkedHashMap<String, BObject> map) { this.map = map; }

  private BFacets with(String name, BObject value)
  {
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>(map);
    if (value == null) m.remove(name); else m.put(name, value);
    return new BFacets(m);
  }

  @Override public BFacets getFacets() { return this; }
  public boolean isNull() { return map.isEmpty(); }
  public String[] list() { return map.keySet().toArray(new String[0]); }
  public BObject get(String name) { return map.get(name); }
  public BObject get(String name, BObject def) { BObject v = map.get(name); return v == null ? def : v; }
  public String gets(String name, String def) { BObject v = map.get(name); return v == null ? def : v.toString(); }
  public String gets(String name, Context cx) { BObject v = map.get(name); return v == null ? null : v.toString(cx); }
  public boolean getb(String name, boolean def) { BObject v = map.get(name); return v instanceof BIBoolean ? ((BIBoolean) v).getBoolean() : def; }
  public int geti(String name, int def) { BObject v = map.get(name); return v instanceof BNumber ? ((BNumber) v).getInt() : def; }
  public double getd(String name, double def) { BObject v = map.get(name); return v instanceof BNumber ? ((BNumber) v).getDouble() : def; }
  public Map<String, BObject> toMap() { return new LinkedHashMap<>(map); }

  @Override
  public String encodeToString() throws IOException
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
    {
      if (sb.length() > 0) sb.append('|');
      String v = ((BSimple) e.getValue()).encodeToString().replace("$", "$24").replace("|", "$7c").replace("=", "$3d");
      sb.append(e.getKey()).append('=').append(e.getValue().getType()).append(':').append(v);
    }
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>();
    if (s.isEmpty()) return NULL;
    for (String part : s.split("\\|"))
    {
      int eq = part.indexOf('=');
      String rest = part.substring(eq + 1);
      int colon = rest.indexOf(':', rest.indexOf(':') + 1);
      BSimple proto = (BSimple) Sys.getType(rest.substring(0, colon)).getInstance();
      String v = rest.substring(colon + 1).replace("$7c", "|").replace("$3d", "=").replace("$24", "$");
      m.put(part.substring(0, eq), proto.decodeFromString(v));
    }
    return new BFacets(m);
  }

  @Override public boolean equals(Object o) { return o instanceof BFacets && ((BFacets) o).map.equals(map); }
  @Override public int hashCode() { return map.hashCode(); }
  @Override public String toString() { return map.toString(); }

  public static final Type TYPE = Sys.loadType(BFacets.class);
  @Override public Type getType() { return TYPE; }

  private final LinkedHashMap<String, BObject> map;
}
