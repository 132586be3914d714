// Stand-in for the Niagara framework's javax.baja.util.BNameMap: holds only what cloudLink calls.
package javax.baja.util;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Display names of slots, by slot name; encoded as "name=format;name=format". */
public final class BNameMap extends BSimple
{
  public static final BNameMap NULL = new BNameMap(new LinkedHashMap<>());
  public static final BNameMap DEFAULT = NULL;

  public static BNameMap make(Map<String, BFormat> map) { return new BNameMap(new LinkedHashMap<>(map)); }
  public static BNameMap make(BNameMap base, String name, String format) { return make(base, name, BFormat.make(format)); }
  public static BNameMap make(BNameMap base, String name, BFormat format)
  {
    LinkedHashMap<String, BFormat> m = new LinkedHashMap<>(base.map);
    m.put(name, format);
    return new BNameMap(m);
  }
  private BNameMap(LinkedHashMap<String, BFormat> map) { this.map = map; }

  public BFormat get(String name) { return map.get(name); }
  public String[] list() { return map.keySet().toArray(new String[0]); }

  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BFormat> e : map.entrySet())
      sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue().getFormat().replace(";", "$3b"));
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s)
  {
    LinkedHashMap<String, BFormat> m = new LinkedHashMap<>();
    for (String part : s.split(";"))
    {
      int eq = part.indexOf('=');
      if (eq > 0) m.put(part.substring(0, eq), BFormat.make(part.substring(eq + 1).replace("$3b", ";")));
    }
    return new BNameMap(m);
  }

  public static final Type TYPE = Sys.loadType(BNameMap.class);
  @Override public Type getType() { return TYPE; }
  private final LinkedHashMap<String, BFormat> map;
}
