// Stand-in for the Niagara framework's javax.baja.role.BRoleService: holds only what cloudLink calls.
package javax.baja.role;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's roles: its BIRole children, named by their identifiers; it always holds the admin role. */
public class BRoleService extends BAbstractService
{
  public static final Property admin = newProperty(0, new BAdminRole(), null);

  public static final Type TYPE = Sys.loadType(BRoleService.class);
  @Override public Type getType() { return TYPE; }

  public static BRoleService getService() { return (BRoleService) Sys.getService(TYPE); }

  /** The role of that identifier (as a slot name, or unescaped), or null. */
  public BIRole getRole(String id)
  {
    if (id == null || id.isEmpty()) return null;
    BValue v = get(id);
    if (!(v instanceof BIRole)) v = get(SlotPath.escape(id));
    return v instanceof BIRole ? (BIRole) v : null;
  }
}
