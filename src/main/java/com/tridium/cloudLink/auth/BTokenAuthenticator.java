package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.BAbstractTransport;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Basic token based authenticator implementation.
 *
 */
@NiagaraType
@NiagaraProperties({
@NiagaraProperty(
  name = "authenticatorId",
  type = "BString",
  defaultValue = "BString.make(AUTH_PLATFORM_TYPE_TOKEN)",
  flags = 1,
  override = true
),
@NiagaraProperty(
  name = "systemId",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 261,
  override = true
),
@NiagaraProperty(
  name = "tokenProvider",
  type = "BAbstractTokenProvider",
  defaultValue = "new BNullTokenProvider()"
)
})
public class BTokenAuthenticator
  extends BAbstractClientAuthenticator
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  // ----------------------------------------------------------------
  // Property "authenticatorId"
  // ----------------------------------------------------------------

  /**
   * Slot for the {@code authenticatorId} property.
   */
  @Generated
  public static final Property authenticatorId = newProperty(1, BString.make(AUTH_PLATFORM_TYPE_TOKEN), null);

  // ----------------------------------------------------------------
  // Property "systemId"
  // ----------------------------------------------------------------

  /**
   * Slot for the {@code systemId} property.
   */
  @Generated
  public static final Property systemId = newProperty(261, BString.DEFAULT, null);

  // ----------------------------------------------------------------
  // Property "tokenProvider"
  // ----------------------------------------------------------------
  
  /**
   * Slot for the {@code tokenProvider} property.
   * The token provider for this authenticator.
   * @see #getTokenProvider
   * @see #setTokenProvider
   */
  @Generated
  public static final Property tokenProvider = newProperty(0, new BNullTokenProvider(), null);
  
  /**
   * Get the {@code tokenProvider} property.
   * The token provider for this authenticator.
   * @see #tokenProvider
   */
  @Generated
  public BAbstractTokenProvider getTokenProvider() { return (BAbstractTokenProvider)get(tokenProvider); }
  
  /**
   * Set the {@code tokenProvider} property.
   * The token provider for this authenticator.
   * @see #tokenProvider
   */
  @Generated
  public void setTokenProvider(BAbstractTokenProvider v) { set(tokenProvider, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BTokenAuthenticator.class);

/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  /**
   * Default constructor.
   */
  public BTokenAuthenticator()
  {
    // Do nothing
  }
  
  /**
   * Returns the singleton service type.
   */
  public Type[] getServiceTypes() { return new Type[]{TYPE}; }

  @Override
  public void serviceStarted() throws Exception
  {
    super.serviceStarted();
    Optional<BCloudConnectionService> optCCS = getConnectionService();
    if (optCCS.isPresent() && !optCCS.get().isFatalFault())
    {
      messagingChannel = (BMessagingChannel)optCCS.get().getChannel("Messaging");
    }
    else
    {
      log.info("Token authenticator unable to locate cloud connection service.");
    }
  }

  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
  {
    Optional<String> tokenOpt = getTokenProvider().getToken(messagingChannel);
    if (tokenOpt.isPresent())
    {
      encoderProps.put("Authorization", "Bearer " + tokenOpt.get());
    }
    else
    {
      log.warning("A bearer token was not available for the message properties.");
    }
  }

  @Override
  public Map<String, Object> getPlatformProperties()
  {
    return new HashMap<>();
  }
  
  /**
   * Determines if this component can authenticate.
   * @return true if the token provider can authenticate
   */
  @Override
  public boolean canAuthenticate()
  {
    return getTokenProvider().canAuthenticate();
  }
  
  /**
   * Returns true if registered
   * @return true if the token provider can authenticate
   */
  @Override
  public boolean isRegistered()
  {
    return getTokenProvider().canAuthenticate();
  }

  private BMessagingChannel messagingChannel;
  private static final Logger log = Logger.getLogger("cloudLink.auth");

}
