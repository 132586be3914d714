// Stand-in for the Niagara framework's javax.baja.role.BAdminRole: holds only what cloudLink calls.
package javax.baja.role;

import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The admin role: super user permissions, which cannot be changed. */
public final class BAdminRole extends BComponent implements BIRole
{
  public static final Type TYPE = Sys.loadType(BAdminRole.class);
  @Override public Type getType() { return TYPE; }

  @Override public String getRoleIdentifier() { return getName(); }
  @Override public BPermissionsMap getPermissions() { return BPermissionsMap.SUPER_USER; }
}
