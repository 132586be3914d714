package com.tridium.cloudLink.security;

import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.NiagaraLoginConfiguration;
import com.tridium.cloudLink.CloudLinkUtils;

import java.util.HashMap;
import java.util.Map;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BBlankAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * BCloudAuthenticationScheme is the container for all
 * Cloud Authentication related entities; e.g., trust
 * manager for handling the logic for verifying and parsing
 * JWTs, user mappings for mapping users from JWT to local
 * UserService and role mappings for mapping cloud roles
 * to local roles the user should be associated with.
 */

@NiagaraType(
  agent = @AgentOn(
    types = { "baja:AuthenticationScheme" }
  )
)
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "trustManager",
      type = "BCloudTrustManager",
      defaultValue = "new BCloudTrustManager()"
    ),
    @NiagaraProperty(
      name = "userMappings",
      type = "BCloudUserMappings",
      defaultValue = "new BCloudUserMappings()"
    ),
    @NiagaraProperty(
      name = "roleMappings",
      type = "BCloudRoleMappings",
      defaultValue = "new BCloudRoleMappings()"
    )
  }
)
public final class BCloudAuthenticationScheme
  extends BAuthenticationScheme
  implements BIRestrictedComponent
{
  ////////////////////////////////////////////////////////////////
// Property "trustManager"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code trustManager} property.
   *
   * @see #getTrustManager
   * @see #setTrustManager
   */
  @Generated
  public static final Property trustManager = newProperty(0, new BCloudTrustManager(), null);

  /**
   * Get the {@code trustManager} property.
   *
   * @see #trustManager
   */
  @Generated
  public BCloudTrustManager getTrustManager()
  {
    return (BCloudTrustManager)get(trustManager);
  }

  /**
   * Set the {@code trustManager} property.
   *
   * @see #trustManager
   */
  @Generated
  public void setTrustManager(
    BCloudTrustManager v)
  {
    set(trustManager, v, null);
  }

  //endregion Property "trustManager"

  //region Property "userMappings"

  /**
   * Slot for the {@code userMappings} property.
   *
   * @see #getUserMappings
   * @see #setUserMappings
   */
  @Generated
  public static final Property userMappings = newProperty(0, new BCloudUserMappings(), null);

  /**
   * Get the {@code userMappings} property.
   *
   * @see #userMappings
   */
  @Generated
  public BCloudUserMappings getUserMappings()
  {
    return (BCloudUserMappings)get(userMappings);
  }

  /**
   * Set the {@code userMappings} property.
   *
   * @see #userMappings
   */
  @Generated
  public void setUserMappings(
    BCloudUserMappings v)
  {
    set(userMappings, v, null);
  }

  //endregion Property "userMappings"

  //region Property "roleMappings"

  /**
   * Slot for the {@code roleMappings} property.
   *
   * @see #getRoleMappings
   * @see #setRoleMappings
   */
  @Generated
  public static final Property roleMappings = newProperty(0, new BCloudRoleMappings(), null);

  /**
   * Get the {@code roleMappings} property.
   *
   * @see #roleMappings
   */
  @Generated
  public BCloudRoleMappings getRoleMappings()
  {
    return (BCloudRoleMappings)get(roleMappings);
  }

  /**
   * Set the {@code roleMappings} property.
   *
   * @see #roleMappings
   */
  @Generated
  public void setRoleMappings(
    BCloudRoleMappings v)
  {
    set(roleMappings, v, null);
  }

  //endregion Property "roleMappings"

  //region Type

  @Override
  @Generated
  public Type getType()
  {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BCloudAuthenticationScheme.class);

  //endregion Type

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BAuthenticationSchemeFolder;
  }

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BAuthenticationSchemeFolder.TYPE, false, cx);
  }

  @Override
  public String getSchemeName()
  {
    return "cloudAuthenticationScheme";
  }

  @Override
  public Configuration getLoginConfiguration()
  {
    if(configuration == null)
    {
      Map<String, Object> options = new HashMap<>();
      options.put("scheme", this);
      configuration = new NiagaraLoginConfiguration(CloudLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
    }
    return configuration;
  }

  @Override
  public BAbstractAuthenticator getDefaultAuthenticator()
  {
    return new BBlankAuthenticator();
  }

  @Override
  public boolean supportsRemoteUsers()
  {
    return true;
  }

  //region Private members

  private NiagaraLoginConfiguration configuration;

  //endregion Private members
}
