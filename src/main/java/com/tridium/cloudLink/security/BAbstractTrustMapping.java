package com.tridium.cloudLink.security;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * Properties of a Trust Mapping.
 */

@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "appId",
      type = "String",
      defaultValue = "",
      flags = 64
    ),
    @NiagaraProperty(
      name = "expectedJwtAudience",
      type = "String",
      defaultValue = "CloudLink"
    ),
    @NiagaraProperty(
      name = "expectedJwtIssuer",
      type = "String",
      defaultValue = ""
    )
  }
)
public abstract class BAbstractTrustMapping
  extends BComponent
{
  ////////////////////////////////////////////////////////////////
// Property "appId"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code appId} property.
   *
   * @see #getAppId
   * @see #setAppId
   */
  @Generated
  public static final Property appId = newProperty(64, "", null);

  /**
   * Get the {@code appId} property.
   *
   * @see #appId
   */
  @Generated
  public String getAppId()
  {
    return getString(appId);
  }

  /**
   * Set the {@code appId} property.
   *
   * @see #appId
   */
  @Generated
  public void setAppId(String v)
  {
    setString(appId, v, null);
  }

  //endregion Property "appId"

  //region Property "expectedJwtAudience"

  /**
   * Slot for the {@code expectedJwtAudience} property.
   *
   * @see #getExpectedJwtAudience
   * @see #setExpectedJwtAudience
   */
  @Generated
  public static final Property expectedJwtAudience = newProperty(0, "CloudLink", null);

  /**
   * Get the {@code expectedJwtAudience} property.
   *
   * @see #expectedJwtAudience
   */
  @Generated
  public String getExpectedJwtAudience()
  {
    return getString(expectedJwtAudience);
  }

  /**
   * Set the {@code expectedJwtAudience} property.
   *
   * @see #expectedJwtAudience
   */
  @Generated
  public void setExpectedJwtAudience(String v)
  {
    setString(expectedJwtAudience, v, null);
  }

  //endregion Property "expectedJwtAudience"

  //region Property "expectedJwtIssuer"

  /**
   * Slot for the {@code expectedJwtIssuer} property.
   *
   * @see #getExpectedJwtIssuer
   * @see #setExpectedJwtIssuer
   */
  @Generated
  public static final Property expectedJwtIssuer = newProperty(0, "", null);

  /**
   * Get the {@code expectedJwtIssuer} property.
   *
   * @see #expectedJwtIssuer
   */
  @Generated
  public String getExpectedJwtIssuer()
  {
    return getString(expectedJwtIssuer);
  }

  /**
   * Set the {@code expectedJwtIssuer} property.
   *
   * @see #expectedJwtIssuer
   */
  @Generated
  public void setExpectedJwtIssuer(String v)
  {
    setString(expectedJwtIssuer, v, null);
  }

  //endregion Property "expectedJwtIssuer"

  //region Type

  @Override
  @Generated
  public Type getType()
  {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractTrustMapping.class);

  //endregion Type

  //region Verification key resolver

  public abstract VerificationKeyResolver getKeyResolver();

  //endregion Verification key resolver

  //region Change listener

  @Override
  public void changed(
    Property prop,
    Context cx)
  {
    BComplex parent = getParent();
    if(parent instanceof BComponent)
      ((BComponent)parent).changed(getPropertyInParent(), cx);
  }

  //endregion Change listener
}
