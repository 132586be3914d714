package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.util.IValueWrapper;

import java.util.Map;
import java.util.Optional;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * The abstract client authenticator
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 1
  ),
  @NiagaraProperty(
    name = "systemId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 257
  )
})
public abstract class BAbstractClientAuthenticator
  extends BAbstractService
{
  /** The authenticatorId of each kind of authenticator. */
  public static final String AUTH_PLATFORM_TYPE_PASSWORD = "Password";
  public static final String AUTH_PLATFORM_TYPE_TOKEN = "Token";
  public static final String AUTH_PLATFORM_TYPE_FEDERATED = "FederatedIdentity";

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BClientAuthenticatorsFolder;
  }

  /**
   * Whether or not the client authenticator can authenticate
   *
   * @return whether the authenticator can authenticate
   */
  public abstract boolean canAuthenticate();

  /**
   * Get whether a tenant has been successfully registered
   *
   * @return whether the system has registered
   */
  public abstract boolean isRegistered();

  public abstract void addMessageHandlerProperties(BAbstractTransport abstractTransport, String s,
    Map<String, Object> messagePropertiesMap);

  public abstract Map<String, Object> getPlatformProperties();

  /**
   * Get connection information
   *
   * @param fleetId The fleet id for connection information
   *
   * @return the connection information
   */
  public Map<String, IValueWrapper<?>> getConnectionInfo(String fleetId)
  {
    throw new UnsupportedOperationException("Cannot get connection information");
  }

  /**
   * Get the certificate associated with this host
   *
   * @return the decoded certificate
   */
  public String getCertificate(String fleetId)
  {
    throw new UnsupportedOperationException("Cannot get certificate");
  }

  @Override
  public final void updateStatus()
  {
    int newStatus = getStatus().getBits();

    BStatus parentStatus = getConnectionService().map(ccs -> ccs.getStatus()).orElse(BStatus.ok);

    if( getEnabled() && !parentStatus.isDisabled() )
    {
      newStatus &= ~BStatus.DISABLED;
    }
    else
    {
      newStatus |= BStatus.DISABLED;
    }

    if( isFatalFault() || configFault || parentStatus.isFault())
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }

    // Note we don't propagate the alarmed status bit
    if( oldStatus == newStatus )
    {
      return;
    }

    setStatus(BStatus.make(newStatus));
    oldStatus = newStatus;
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("AbstractClientAuthenticator.icon"));
  }

  /**
   * Walk up the parent chain to find the cloud connection service
   */
  protected Optional<BCloudConnectionService> getConnectionService()
  {
    BComplex parent = getParent();

    while( parent != null )
    {
      if( parent instanceof BCloudConnectionService)
      {
        return Optional.of((BCloudConnectionService) parent);
      }

      parent = parent.getParent();
    }

    return Optional.empty();
  }

//region Property "authenticatorId"

  /**
   * Get the {@code authenticatorId} property.
   * @see #setAuthenticatorId
   */
  @Generated
  public String getAuthenticatorId() { return getString(authenticatorId); }

  /**
   * Set the {@code authenticatorId} property.
   * @see #getAuthenticatorId
   */
  @Generated
  public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }

  /**
   * Slot for the {@code authenticatorId} property.
   * @see #getAuthenticatorId
   * @see #setAuthenticatorId
   */
  @Generated
  public static final Property authenticatorId = newProperty(1, BString.DEFAULT, null);

  //endregion

  //region Property "systemId"

  /**
   * Get the {@code systemId} property.
   * @see #setSystemId
   */
  @Generated
  public String getSystemId() { return getString(systemId); }

  /**
   * Set the {@code systemId} property.
   * @see #getSystemId
   */
  @Generated
  public void setSystemId(String v) { setString(systemId, v, null); }

  /**
   * Slot for the {@code systemId} property.
   * @see #getSystemId
   * @see #setSystemId
   */
  @Generated
  public static final Property systemId = newProperty(257, BString.DEFAULT, null);

  //endregion

//region Type
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractClientAuthenticator.class);
  
//endregion Type

  protected boolean configFault;
  private int oldStatus;

  private static final Lexicon lex = Lexicon.make("cloudLink");
}
