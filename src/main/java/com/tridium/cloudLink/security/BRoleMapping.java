package com.tridium.cloudLink.security;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.util.EscUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.role.BIRole;
import javax.baja.role.BRoleService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIUnlinkableSlotsContainer;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;

/**
 * A role mapping from a Cloud role to a Station role.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "cloudRole",
  type = "String",
  defaultValue = "",
  flags = 64
)
@NiagaraProperty(
  name = "stationRole",
  type = "String",
  defaultValue = ""
)
public class BRoleMapping
  extends BComponent
  implements IPropertyValidator, BIUnlinkableSlotsContainer
{
  /*
  /*-----------------------------------------------------------------
  / Factories
  /-----------------------------------------------------------------*/

  public BRoleMapping()
  {
  }

  public BRoleMapping(String cloudRole, String stationRole)
  {
    this.setCloudRole(cloudRole);
    this.setStationRole(stationRole);
  }

  /*-----------------------------------------------------------------
  / Object
  /-----------------------------------------------------------------*/

  /**
   * Propagate "changed" to our parent.
   */
  @Override
  public void changed(Property prop, Context cx)
  {
    BComplex parent = getParent();
    if (parent instanceof BComponent)
    {
      // This will give events a chance to propagate to listeners
      // interested in changes to the BRoleMapping.
      ((BComponent) parent).changed(getPropertyInParent(), cx);
    }
  }

  /*-----------------------------------------------------------------
  / BComponent
  /-----------------------------------------------------------------*/

  /**
   * Returns true if parent is a BCloudRoleMappings object.
   */
  @Override
  public boolean isParentLegal(BComponent c)
  {
    return (c instanceof BCloudRoleMappings);
  }

  /** Validate the stationRole property when it changes. */
  @Override
  public IPropertyValidator getPropertyValidator(Property[] props, Context cx)
  {
    if (!CloudLinkUtils.isParentInProxyComponentSpace(this) && Arrays.asList(props).contains(stationRole))
    {
      return this;
    }
    return null;
  }

  /** Validate the stationRole property when it changes. */
  @Override
  public IPropertyValidator getPropertyValidator(Property prop, Context cx)
  {
    if (!CloudLinkUtils.isParentInProxyComponentSpace(this) && prop.equals(stationRole))
    {
      return this;
    }
    return null;
  }

  /**
   * Validate StationRole property.
   */
  @Override
  public void validateSet(Validatable v, Context cx)
  {
    // Only act if stationRole is among the modified properties.
    Optional<Property> proposedRolePropOpt = Arrays.stream(v.getModifiedProperties())
      .filter(p -> p.equals(stationRole))
      .findFirst();

    if (!proposedRolePropOpt.isPresent())
    {
      return;
    }

    String proposedRoleStr = ((BString) v.getProposedValue(proposedRolePropOpt.get())).getString();

    if (proposedRoleStr.isEmpty())
    {
      throw new LocalizableRuntimeException("cloudLink", "roleMapping.stationRole.blank");
    }

    BRoleService roleService = (BRoleService) Sys.getService(BRoleService.TYPE);
    BIRole role = roleService.getRole(EscUtil.slot.escape(proposedRoleStr));

    if (role == null)
    {
      throw new LocalizableRuntimeException("cloudLink", "roleMapping.stationRole.invalid", new String[]{proposedRoleStr});
    }

    // Make sure the current user has permission to use this role
    if (cx != null && cx.getUser() != null)
    {
      if (!BRoleMapping.isSuperuser(cx))
      {
        if (!BRoleMapping.hasRoleServiceWrite(roleService, cx) || !BRoleMapping.hasRoleWrite(role, cx))
        {
          throw new LocalizableRuntimeException("cloudLink", "roleMapping.stationRole.permission", new String[]{proposedRoleStr});
        }
      }
    }
  }

  /**
   * stationRole can not be the target of a link.
   */
  @Override
  public Set<Slot> getUnlinkableTargetSlots(Context context)
  {
    return UNLINKABLE_SLOTS;
  }

  private static boolean isSuperuser(Context cx)
  {
    return cx.getUser().getPermissions().isSuperUser();
  }

  private static boolean hasRoleServiceWrite(BRoleService roleService, Context cx)
  {
    if (Flags.isOperator(roleService.getParent(), roleService.getPropertyInParent()))
    {
      return roleService.getPermissions(cx).hasOperatorWrite();
    }
    else
    {
      return roleService.getPermissions(cx).hasAdminWrite();
    }
  }

  private static boolean hasRoleWrite(BIRole role, Context cx)
  {
    BComponent roleComp = (role instanceof BComponent) ? (BComponent) role : null;

    if (roleComp != null)
    {
      if (Flags.isOperator(roleComp.getParent(), roleComp.getPropertyInParent()))
      {
        return roleComp.getPermissions(cx).hasOperatorWrite();
      }
      else
      {
        return roleComp.getPermissions(cx).hasAdminWrite();
      }
    }
    return true;
  }

  /*
  /*-----------------------------------------------------------------
  / Slots
  /-----------------------------------------------------------------*/

  /**
   * Slot for the {@code cloudRole} property.
   * @see #getCloudRole
   * @see #setCloudRole
   */
  @Generated
  public static final Property cloudRole = newProperty(64, "", null);

  /**
   * Slot for the {@code stationRole} property.
   * @see #getStationRole
   * @see #setStationRole
   */
  @Generated
  public static final Property stationRole = newProperty(0, "", null);

  /**
   * {@code stationRole} can not be the target of a link.
   */
  private static final Set<Slot> UNLINKABLE_SLOTS = Collections.singleton(stationRole);

/*-class-BRoleMapping-*/
/*+ ------------------------------------------------------------
  |  BEGIN AUTOGENERATED CODE - DO NOT MODIFY
  ------------------------------------------------------------ +*/

//region Property "cloudRole"

  /**
   * Get the {@code cloudRole} property.
   * @see #cloudRole
   */
  @Generated
  public String getCloudRole() { return getString(cloudRole); }

  /**
   * Set the {@code cloudRole} property.
   * @see #cloudRole
   */
  @Generated
  public void setCloudRole(String v) { setString(cloudRole, v, null); }

//endregion Property "cloudRole"

//region Property "stationRole"

  /**
   * Get the {@code stationRole} property.
   * @see #stationRole
   */
  @Generated
  public String getStationRole() { return getString(stationRole); }

  /**
   * Set the {@code stationRole} property.
   * @see #stationRole
   */
  @Generated
  public void setStationRole(String v) { setString(stationRole, v, null); }

//endregion Property "stationRole"

//region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BRoleMapping.class);

//endregion Type

/*+ ------------------------------------------------------------
  |  END AUTOGENERATED CODE
  ------------------------------------------------------------ +*/
/*-class-BRoleMapping-*/
}
