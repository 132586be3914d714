// Stand-in for the Niagara framework's javax.baja.user.BUser: holds only what cloudLink calls.
package javax.baja.user;

import java.security.Principal;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BICategorizable;
import javax.baja.role.BIRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A station user: its permissions per category (a super user has all of them everywhere), the
 * roles it takes permissions from, its authentication scheme, and whether it may log in
 * (enabled, not expired; a null expiration never expires).
 */
public class BUser extends BComponent implements Principal
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property superUser = newProperty(0, false, null);
  public static final Property fullName = newProperty(0, "", null);
  public static final Property expiration = newProperty(0, BAbsTime.NULL, null);
  public static final Property roles = newProperty(0, "", null);
  public static final Property permissions = newProperty(0, BPermissionsMap.DEFAULT, null);
  public static final Property authenticationSchemeName = newProperty(0, "DigestScheme", null);

  public static final Type TYPE = Sys.loadType(BUser.class);
  @Override public Type getType() { return TYPE; }

  public String getUsername() { return getName(); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public boolean isSuperUser() { return getBoolean(superUser) || ((BPermissionsMap) get(permissions)).isSuperUser(); }
  public String getFullName() { return getString(fullName); }
  public void setFullName(String v) { setString(fullName, v, null); }
  public BAbsTime getExpiration() { return (BAbsTime) get(expiration); }
  public String getRoles() { return getString(roles); }
  public void setRoles(String v) { setString(roles, v, null); }
  public String getAuthenticationSchemeName() { return getString(authenticationSchemeName); }

  public BPermissionsMap getPermissions() { return isSuperUser() ? BPermissionsMap.SUPER_USER : (BPermissionsMap) get(permissions); }
  public void setPermissions(BPermissionsMap v) { set(permissions, v, null); }

  /** The union of the permissions of the user's roles (comma-separated role identifiers) in the RoleService. */
  public BPermissionsMap getRoleBasedPermissions()
  {
    BPermissionsMap map = BPermissionsMap.DEFAULT;
    BRoleService service = (BRoleService) Sys.findService(BRoleService.TYPE).orElse(null);
    if (service == null) return map;
    for (String id : getRoles().split(","))
    {
      BIRole role = id.trim().isEmpty() ? null : service.getRole(id.trim());
      if (role != null) map = map.or(role.getPermissions());
    }
    return map;
  }

  /** The user's permissions on the target: those of the categories the target is in. */
  public BPermissions getPermissionsFor(BIObject target)
  {
    if (isSuperUser()) return BPermissions.all;
    BCategoryMask mask = target instanceof BICategorizable ? ((BICategorizable) target).getAppliedCategoryMask() : BCategoryMask.NULL;
    return getPermissions().getPermissions(mask);
  }

  /** Throws PermissionException unless the user has the permissions on the target. */
  public void check(BIObject target, BPermissions required)
  {
    if (!getPermissionsFor(target).has(required))
      throw new PermissionException(getUsername() + " lacks " + required.encodeToString() + " on " + target);
  }
}
