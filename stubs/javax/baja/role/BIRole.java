// Stand-in for the Niagara framework's javax.baja.role.BIRole: holds only what cloudLink calls.
package javax.baja.role;

import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BInterface;

/** A role: a named set of permissions that users take. */
public interface BIRole extends BInterface
{
  String getRoleIdentifier();
  BPermissionsMap getPermissions();
}
