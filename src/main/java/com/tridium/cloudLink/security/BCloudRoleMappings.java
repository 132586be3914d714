package com.tridium.cloudLink.security;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.util.EscUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.io.HtmlWriter;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.role.BAdminRole;
import javax.baja.role.BIRole;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPermissionsMap;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Cloud => Station role mappings.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "reassertMissingStandardRoles",
  type = "boolean",
  defaultValue = "true"
)
public class BCloudRoleMappings
  extends BComponent
{
  ////////////////////////////////////////////////////////////////
// Property "reassertMissingStandardRoles"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code reassertMissingStandardRoles} property.
   *
   * @see #getReassertMissingStandardRoles
   * @see #setReassertMissingStandardRoles
   */
  @Generated
  public static final Property reassertMissingStandardRoles = newProperty(0, true, null);

  /**
   * Get the {@code reassertMissingStandardRoles} property.
   *
   * @see #reassertMissingStandardRoles
   */
  @Generated
  public boolean getReassertMissingStandardRoles()
  {
    return getBoolean(reassertMissingStandardRoles);
  }

  /**
   * Set the {@code reassertMissingStandardRoles} property.
   *
   * @see #reassertMissingStandardRoles
   */
  @Generated
  public void setReassertMissingStandardRoles(boolean v)
  {
    setBoolean(reassertMissingStandardRoles, v, null);
  }

  //endregion Property "reassertMissingStandardRoles"

  //region Type

  @Override
  @Generated
  public Type getType()
  {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BCloudRoleMappings.class);

  //endregion Type

  //region Standard role mapping verification

  /**
   * Return whether a Cloud Role is mapped to a Station role.
   *
   * @param cloudRole the Cloud Role to be checked.
   * @return true if the Cloud Role is mapped to a Station role.
   */
  public boolean isCloudRoleMapped(String cloudRole)
  {
    if (cloudRole == null)
      return false;

    return mappingsByCloudRole.get(cloudRole) != null;
  }

  //endregion Standard role mapping verification

  //region Cloud => Station role mapping

  /**
   * Maps a Cloud role onto a Station role
   *
   * @param cloudRole the Cloud role to be mapped
   * @return the Station role the provided Cloud role is mapped to
   * or null if the role is not mapped or is mapped to the Station 'admin'.
   */
  public BIRole mapCloudRole(String cloudRole)
  {
    if (cloudRole == null)
    {
      return null;
    }
    BRoleMapping mapping = mappingsByCloudRole.get(cloudRole);
    if (mapping == null)
    {
      return null;
    }

    String stationRoleId = mapping.getStationRole();
    BIRole station = BRoleService.getService().getRole(EscUtil.slot.escape(stationRoleId));
    if (station instanceof BAdminRole)
    {
      return null;
    }
    else
    {
      return station;
    }
  }

  public String mapCloudRoles(String cloudRoles)
  {
    Set<String> stationRolesSet = Stream.of(cloudRoles.split(","))
      .filter(p -> this.mapCloudRole(p) != null)
      .map(p -> this.mapCloudRole(p).getRoleIdentifier())
      .collect(Collectors.toSet());

    String stationRoles = String.join(",", stationRolesSet);

    log.config(() -> "Cloud Roles: " + cloudRoles);
    log.config(() -> "Station Roles: " + stationRoles);

    return stationRoles;
  }

  //endregion Cloud => Station role mapping

  //region BComponent Lifecycle

  @Override
  public void started()
    throws Exception
  {
    super.started();

    if (Sys.atSteadyState())
    {
      atSteadyState();
    }

    // Register all existing role mappings
    SlotCursor<Property> sc = getProperties();
    while (sc.next())
    {
      BValue value = sc.get();
      if (value instanceof BRoleMapping)
      {
        map(sc.property(), (BRoleMapping)value);
      }
    }
  }

  @Override
  public void atSteadyState()
  {

    if (getReassertMissingStandardRoles())
    {
      checkStandardRole(CLOUD_USER_ROLE, CLOUD_USER_PERMISSIONS, CLOUD_USER_PERMISSIONS_OLD_DEFAULT);
      checkStandardRole(CLOUD_OPERATOR_ROLE, CLOUD_OPERATOR_PERMISSIONS, CLOUD_OPERATOR_PERMISSIONS_OLD_DEFAULT);
      checkStandardRole(CLOUD_ADMIN_ROLE, CLOUD_ADMIN_PERMISSIONS, null);
    }
  }

  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();

    // Don't remove roles if the station is not running.

    if(Sys.getStation() != null && Sys.getStation().isRunning())
    {
      //Get the role service
      BRoleService roleService = (BRoleService)Sys.getService(BRoleService.TYPE);

      if(roleService.get(CLOUD_ADMIN_ROLE) != null)
      {
        roleService.remove(CLOUD_ADMIN_ROLE);
      }

      if(roleService.get(CLOUD_OPERATOR_ROLE) != null)
      {
        roleService.remove(CLOUD_OPERATOR_ROLE);
      }

      if(roleService.get(CLOUD_USER_ROLE) != null)
      {
        roleService.remove(CLOUD_USER_ROLE);
      }
    }
  }

  //endregion BComponent Lifecycle

  //region Property Change Lifecycle

  @Override
  public void changed(Property property, Context context)
  {
    if (!isRunning() || context == CloudLinkUtils.fallbackContext)
    {
      return;
    }

    // Property change hook: remove old cloud role mapping, install new one
    String oldCloudRole = byProperty.get(property);
    if (oldCloudRole != null)
    {
      unmap(property, oldCloudRole);
    }
    BValue value = get(property);
    if (value instanceof BRoleMapping)
    {
      map(property, (BRoleMapping)value);
    }
  }

  @Override
  public void added(Property property, Context context)
  {
    if (!isRunning())
    {
      return;
    }

    // Property add hook: add new cloud role mapping
    BValue value = get(property);
    if (value instanceof BRoleMapping)
    {
      map(property, (BRoleMapping)value);
    }
  }

  @Override
  public void removed(Property property, BValue oldValue, Context context)
  {
    if (!isRunning())
    {
      return;
    }

    // Property remove hook: remove old cloud role mapping
    BValue value = oldValue;
    if (value instanceof BRoleMapping)
    {
      unmap(property, ((BRoleMapping)value).getCloudRole());
    }
  }

  //endregion Property Change Lifecycle

  //region Spy page

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    out.startProps();
    out.trTitle("CloudRoleMappings", 2);
    out.startTable(true);
    out.trTitle("Cloud Roles Mapped By Property", 2);
    out.w("<tr>").th("Role Mapping Property").th("Cloud Role").w("</tr>\n");
    byProperty.forEach(((HtmlWriter)out)::tr);
    out.endTable();
    out.startTable(true);
    out.trTitle("Cloud Role Mappings", 2);
    out.w("<tr>").th("Cloud Role").th("Station Role").w("</tr>\n");
    mappingsByCloudRole.forEach((key, value) -> out.tr(key, spyString(value.getStationRole())));
    out.endTable();
    out.endProps();
  }

  private static String spyString(String stationRole)
  {
    if (stationRole == null) return NULL_MAPPING;
    return stationRole.isEmpty() ? ROLE_MAPPING_DISABLED : stationRole;
  }

  //endregion Spy page

  //region Role mapping storage

  private final Map<String, BRoleMapping> mappingsByCloudRole = new HashMap<>();
  private final Map<Property, String> byProperty = new HashMap<>();

  //endregion Role mapping storage

  //region Standard role management
  public static final String CLOUD_USER_ROLE = "CloudUser";
  public static final String CLOUD_OPERATOR_ROLE = "CloudOperator";
  public static final String CLOUD_ADMIN_ROLE = "CloudAdmin";
  public static final String CLOUD_USER_PERMISSIONS = "1=rR";
  public static final String CLOUD_OPERATOR_PERMISSIONS = "1=rwiRWI";
  public static final String CLOUD_ADMIN_PERMISSIONS = "1=rwiRWI;2=rwiRWI";

  // We check for 'old' default permissions when the standard role permissions change
  // to avoid a superfluous warning in the log
  public static final String CLOUD_USER_PERMISSIONS_OLD_DEFAULT = "1=r;2=r";
  public static final String CLOUD_OPERATOR_PERMISSIONS_OLD_DEFAULT = "1=rwi;2=r";
  private static final String ROLE_MAPPING_DISABLED = "Role Mapping disabled; permissions of standard role have been modified";
  private static final String NULL_MAPPING = "NULL";

  private void checkStandardRole(String roleName, String rolePerms, String ignorePerms)
  {
    try
    {
      BRoleService roleService = (BRoleService)Sys.getService(BRoleService.TYPE);
      BPermissionsMap permsMap = (BPermissionsMap)BPermissionsMap.DEFAULT.decodeFromString(rolePerms);

      BIRole role = roleService.getRole(roleName);
      if (role == null)
      {
        BRole r = new BRole();
        r.setPermissions(permsMap);
        roleService.add(roleName, r);
      }
      else
      {
        BPermissionsMap rolePermsMap = role.getPermissions();
        if (!rolePermsMap.equals(permsMap) && !rolePermsMap.encodeToString().equals(ignorePerms))
        {
          BRoleMapping[] mappings = getChildren(BRoleMapping.class);
          boolean roleUsed = false;
          for (BRoleMapping mapping : mappings)
          {
            if (mapping.getStationRole().equals(roleName))
            {
              roleUsed = true;
              break;
            }
          }
          if (roleUsed)
          {
            log.warning(() -> String.format("Permissions for role %s (%s) have been changed from default value of %s. Please ensure that this is intentional by reviewing the station Role Service.",
                roleName, role.getPermissions(), rolePerms));
          }
          return;
        }
      }
    }
    catch (Exception e)
    {
      log.warning(() -> String.format("Could not ensure role %s; role may not be available for cloud command mapping%s",
        roleName, log.isLoggable(Level.FINE) ? ": " + e.getMessage() : "."));
    }
  }
  //endregion Standard role management

  //region Private methods

  private void map(Property property, BRoleMapping mapping)
  {
    if (property == null || mapping == null)
    {
      return;
    }
    String cloudRole = mapping.getCloudRole();
    if (cloudRole.isEmpty())
    {
      return;
    }

    BRoleMapping existing = mappingsByCloudRole.get(cloudRole);
    if (existing == null)
    {
      byProperty.put(property, cloudRole);
      mappingsByCloudRole.put(cloudRole, mapping);
    }
    else
    {
      log.warning(() -> String.format("Duplicate role mapping of cloud role %s from %s to %s rejected", cloudRole, existing, mapping));
      // Clear the mapping's cloudRole, thus rendering the mapping effectively inert until one chooses a non-duplicate cloudRole
      mapping.set(BRoleMapping.cloudRole, BString.make(""), CloudLinkUtils.fallbackContext);
    }

  }

  private void unmap(Property property, String cloudRole)
  {
    if (property == null || cloudRole.isEmpty())
    {
      return;
    }
    byProperty.remove(property);
    mappingsByCloudRole.remove(cloudRole);
  }

  //endregion Private methods

  //region Logger

  protected static final Logger log = Logger.getLogger("cloudLink.security");

  //endregion Logger
}
