// Stand-in for the Niagara framework's javax.baja.security.BPermissionsMap: holds only what cloudLink calls.
package javax.baja.security;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import javax.baja.category.BCategoryMask;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Permissions per category index, encoded "1=rR;2=rwiRWI"; the super user map, encoded "super",
 * has every permission in every category.
 */
public final class BPermissionsMap extends BSimple
{
  public static final BPermissionsMap DEFAULT = new BPermissionsMap(new TreeMap<>(), false);
  public static final BPermissionsMap SUPER_USER = new BPermissionsMap(new TreeMap<>(), true);

  private BPermissionsMap(TreeMap<Integer, BPermissions> map, boolean superUser)
  {
    this.map = map;
    this.superUser = superUser;
  }

  public boolean isSuperUser() { return superUser; }

  /** The union of the permissions of the categories in the mask. */
  public BPermissions getPermissions(BCategoryMask mask)
  {
    if (superUser) return BPermissions.all;
    BPermissions p = BPermissions.none;
    for (Map.Entry<Integer, BPermissions> e : map.entrySet())
      if (mask.get(e.getKey())) p = p.or(e.getValue());
    return p;
  }

  /** The union of two maps, category by category. */
  public BPermissionsMap or(BPermissionsMap other)
  {
    if (superUser || other.superUser) return SUPER_USER;
    TreeMap<Integer, BPermissions> m = new TreeMap<>(map);
    other.map.forEach((k, v) -> m.merge(k, v, BPermissions::or));
    return new BPermissionsMap(m, false);
  }

  @Override
  public String encodeToString()
  {
    if (superUser) return "super";
    StringBuilder sb = new StringBuilder();
    map.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ";").append(k).append('=').append(v.encodeToString()));
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    if (s.equals("super")) return SUPER_USER;
    TreeMap<Integer, BPermissions> m = new TreeMap<>();
    for (String part : s.split(";"))
    {
      if (part.trim().isEmpty()) continue;
      int eq = part.indexOf('=');
      try
      {
        int category = Integer.parseInt(part.substring(0, Math.max(eq, 0)).trim());
        if (category < 1 || eq < 0) throw new NumberFormatException();
        BPermissions p = BPermissions.make(part.substring(eq + 1).trim());
        if (p.getMask() != 0) m.put(category, p);
      }
      catch (NumberFormatException e)
      {
        throw new IOException("Invalid permissions map entry: " + part);
      }
    }
    return m.isEmpty() ? DEFAULT : new BPermissionsMap(m, false);
  }

  private final TreeMap<Integer, BPermissions> map;
  private final boolean superUser;

  public static final Type TYPE = Sys.loadType(BPermissionsMap.class);
  @Override public Type getType() { return TYPE; }
}
