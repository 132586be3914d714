// Stand-in for the Niagara framework's javax.baja.role.BRole: holds only what cloudLink calls.
package javax.baja.role;

import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A role of the RoleService, identified by its slot name. */
public class BRole extends BComponent implements BIRole
{
  public static final Property permissions = newProperty(0, BPermissionsMap.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BRole.class);
  @Override public Type getType() { return TYPE; }

  @Override public String getRoleIdentifier() { return getName(); }
  @Override public BPermissionsMap getPermissions() { return (BPermissionsMap) get(permissions); }
  public void setPermissions(BPermissionsMap v) { set(permissions, v, null); }
}
