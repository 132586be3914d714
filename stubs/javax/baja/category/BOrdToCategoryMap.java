// Stand-in for the Niagara framework's javax.baja.category.BOrdToCategoryMap: holds only what cloudLink calls.
package javax.baja.category;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The category masks of objects that are not components (histories, files), by ord; encoded one "mask ord" per line. */
public final class BOrdToCategoryMap extends BSimple
{
  public static final BOrdToCategoryMap NULL = new BOrdToCategoryMap(new LinkedHashMap<>());
  public static final BOrdToCategoryMap DEFAULT = NULL;

  private BOrdToCategoryMap(Map<BOrd, BCategoryMask> map) { this.map = map; }

  /** The mask of the ord, or null when the map has none for it. */
  public BCategoryMask getCategoryMask(BOrd ord) { return ord == null ? null : map.get(BOrd.make(ord.toString())); }

  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    map.forEach((ord, mask) -> sb.append(sb.length() == 0 ? "" : "\n").append(mask.encodeToString()).append(' ').append(ord));
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    Map<BOrd, BCategoryMask> m = new LinkedHashMap<>();
    for (String line : s.split("\n"))
    {
      line = line.trim();
      if (line.isEmpty()) continue;
      int sp = line.indexOf(' ');
      if (sp <= 0) throw new IOException("Invalid ord to category entry: " + line);
      m.put(BOrd.make(line.substring(sp + 1).trim()), (BCategoryMask) BCategoryMask.NULL.decodeFromString(line.substring(0, sp)));
    }
    return m.isEmpty() ? NULL : new BOrdToCategoryMap(m);
  }

  private final Map<BOrd, BCategoryMask> map;

  public static final Type TYPE = Sys.loadType(BOrdToCategoryMap.class);
  @Override public Type getType() { return TYPE; }
}
