package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Basic object to hold all the configurable parameters for a CloudLink AMQP Transport.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "providerType",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraProperty(
  name = "cloudProvider",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraProperty(
  name = "senderLink",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraProperty(
  name = "receiverLink",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraProperty(
  name = "serverUrl",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraProperty(
  name = "registrationHost",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraProperty(
  name = "webSocketPath",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraProperty(
  name = "webSocketQuery",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraProperty(
  name = "webSocketProtocol",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraProperty(
  name = "authenticationType",
  type = "BAmqpAuthenticationType",
  defaultValue = "BAmqpAuthenticationType.DEFAULT",
  flags = 1
)
public class BAmqpConfiguration
  extends BComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the {@code providerType} property.
   *
   */
  public static final Property providerType = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code providerType} property.
   *
   */
  public String getProviderType() { return getString(providerType); }

  /**
   * Set the {@code providerType} property.
   *
   */
  public void setProviderType(String v) { setString(providerType, v, null); }

  /**
   * Slot for the {@code cloudProvider} property.
   *
   */
  public static final Property cloudProvider = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code cloudProvider} property.
   *
   */
  public String getCloudProvider() { return getString(cloudProvider); }

  /**
   * Set the {@code cloudProvider} property.
   *
   */
  public void setCloudProvider(String v) { setString(cloudProvider, v, null); }

  /**
   * Slot for the {@code senderLink} property.
   *
   */
  public static final Property senderLink = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code senderLink} property.
   *
   */
  public String getSenderLink() { return getString(senderLink); }

  /**
   * Set the {@code senderLink} property.
   *
   */
  public void setSenderLink(String v) { setString(senderLink, v, null); }

  /**
   * Slot for the {@code receiverLink} property.
   *
   */
  public static final Property receiverLink = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code receiverLink} property.
   *
   */
  public String getReceiverLink() { return getString(receiverLink); }

  /**
   * Set the {@code receiverLink} property.
   *
   */
  public void setReceiverLink(String v) { setString(receiverLink, v, null); }

  /**
   * Slot for the {@code serverUrl} property.
   *
   */
  public static final Property serverUrl = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code serverUrl} property.
   *
   */
  public String getServerUrl() { return getString(serverUrl); }

  /**
   * Set the {@code serverUrl} property.
   *
   */
  public void setServerUrl(String v) { setString(serverUrl, v, null); }

  /**
   * Slot for the {@code registrationHost} property.
   *
   */
  public static final Property registrationHost = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code registrationHost} property.
   *
   */
  public String getRegistrationHost() { return getString(registrationHost); }

  /**
   * Set the {@code registrationHost} property.
   *
   */
  public void setRegistrationHost(String v) { setString(registrationHost, v, null); }

  /**
   * Slot for the {@code webSocketPath} property.
   *
   */
  public static final Property webSocketPath = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code webSocketPath} property.
   *
   */
  public String getWebSocketPath() { return getString(webSocketPath); }

  /**
   * Set the {@code webSocketPath} property.
   *
   */
  public void setWebSocketPath(String v) { setString(webSocketPath, v, null); }

  /**
   * Slot for the {@code webSocketQuery} property.
   *
   */
  public static final Property webSocketQuery = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code webSocketQuery} property.
   *
   */
  public String getWebSocketQuery() { return getString(webSocketQuery); }

  /**
   * Set the {@code webSocketQuery} property.
   *
   */
  public void setWebSocketQuery(String v) { setString(webSocketQuery, v, null); }

  /**
   * Slot for the {@code webSocketProtocol} property.
   *
   */
  public static final Property webSocketProtocol = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code webSocketProtocol} property.
   *
   */
  public String getWebSocketProtocol() { return getString(webSocketProtocol); }

  /**
   * Set the {@code webSocketProtocol} property.
   *
   */
  public void setWebSocketProtocol(String v) { setString(webSocketProtocol, v, null); }

  /**
   * Slot for the {@code authenticationType} property.
   *
   */
  public static final Property authenticationType = newProperty(1, BAmqpAuthenticationType.DEFAULT, null);

  /**
   * Get the {@code authenticationType} property.
   *
   */
  public BAmqpAuthenticationType getAuthenticationType() { return (BAmqpAuthenticationType)get(authenticationType); }

  /**
   * Set the {@code authenticationType} property.
   *
   */
  public void setAuthenticationType(BAmqpAuthenticationType v) { set(authenticationType, v, null); }

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAmqpConfiguration.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  //region Convenience Constructors

  public static BAmqpConfiguration make(
    String providerType,
    String cloudProvider,
    String senderLink,
    String receiverLink,
    AmqpWebSocket amqpWebSocket,
    BAmqpAuthenticationType authenticationType)
  {
    // Builds a configuration with no server URL. serverUrl keeps BString.DEFAULT, and so does
    // registrationHost, which neither factory sets.
    BAmqpConfiguration config = new BAmqpConfiguration();
    config.setProviderType(providerType);
    config.setCloudProvider(cloudProvider);
    config.setAuthenticationType(authenticationType);
    config.setSenderLink(senderLink);
    config.setReceiverLink(receiverLink);
    // A null amqpWebSocket leaves webSocketPath, webSocketQuery and webSocketProtocol at
    // BString.DEFAULT. The provider, authentication and link fields are set either way.
    if (amqpWebSocket != null)
    {
      // The three strings are read once here and stored. Later changes to the AmqpWebSocket object
      // are not reflected in this configuration.
      config.setWebSocketPath(amqpWebSocket.getWebSocketPath());
      config.setWebSocketQuery(amqpWebSocket.getWebSocketQuery());
      config.setWebSocketProtocol(amqpWebSocket.getWebSocketProtocol());
    }
    // The new component has no parent yet, so the caller decides where it is placed.
    return config;
  }

  /**
   * Same as the factory above, except that serverUrl is also set. It comes third, before the
   * links. The overloads differ only in argument count and every leading argument is a String, so
   * a value passed in the wrong position still compiles.
   */
  public static BAmqpConfiguration make(
    String providerType,
    String cloudProvider,
    String serverUrl,
    String senderLink,
    String receiverLink,
    AmqpWebSocket amqpWebSocket,
    BAmqpAuthenticationType authenticationType)
  {
    BAmqpConfiguration config = new BAmqpConfiguration();
    config.setProviderType(providerType);
    config.setCloudProvider(cloudProvider);
    config.setAuthenticationType(authenticationType);
    // The URL is stored exactly as passed. No check on its form or emptiness is made here.
    config.setServerUrl(serverUrl);
    config.setSenderLink(senderLink);
    config.setReceiverLink(receiverLink);
    // Same rule as the other factory: without an AmqpWebSocket the web socket fields stay at their
    // defaults.
    if (amqpWebSocket != null)
    {
      config.setWebSocketPath(amqpWebSocket.getWebSocketPath());
      config.setWebSocketQuery(amqpWebSocket.getWebSocketQuery());
      config.setWebSocketProtocol(amqpWebSocket.getWebSocketProtocol());
    }
    return config;
  }

  //endregion

}
