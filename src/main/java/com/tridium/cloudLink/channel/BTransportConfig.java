package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BNullClientAuthenticator;
import com.tridium.cloudLink.queue.BAbstractMessageQueue;
import com.tridium.cloudLink.queue.BInMemoryMessageQueue;
import com.tridium.cloudLink.transport.BAbstractConnectionlessTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BNullTransport;

import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "transportType",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 1
  ),
  @NiagaraProperty(
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 1
  ),
  @NiagaraProperty(
    name = "channelQueue",
    type = "BAbstractMessageQueue",
    defaultValue = "new BInMemoryMessageQueue(5000000)"
  ),
  @NiagaraProperty(
    name = "maxMessageSize",
    type = "int",
    defaultValue = "1000000",
    facets = @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"byte\")")
  )
})
public class BTransportConfig extends BComponent
{
/*+ ------------BEGIN BAJA AUTO GENERATED CODE-------------- +*/
/*@ $com.tridium.cloudLink.channel.BTransportConfig(3668918001)1.0$ @*/

  //region Property "transportType"

  /**
   * Slot for the {@code transportType} property.
   * @see #getTransportType
   * @see #setTransportType
   */
  @Generated
  public static final Property transportType = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code transportType} property.
   * @see #transportType
   */
  @Generated
  public String getTransportType() { return getString(transportType); }

  /**
   * Set the {@code transportType} property.
   * @see #transportType
   */
  @Generated
  public void setTransportType(String v) { setString(transportType, v, null); }

  //endregion Property "transportType"

  //region Property "authenticatorId"

  /**
   * Slot for the {@code authenticatorId} property.
   * @see #getAuthenticatorId
   * @see #setAuthenticatorId
   */
  @Generated
  public static final Property authenticatorId = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code authenticatorId} property.
   * @see #authenticatorId
   */
  @Generated
  public String getAuthenticatorId() { return getString(authenticatorId); }

  /**
   * Set the {@code authenticatorId} property.
   * @see #authenticatorId
   */
  @Generated
  public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }

  //endregion Property "authenticatorId"

  //region Property "channelQueue"

  /**
   * Slot for the {@code channelQueue} property.
   * @see #getChannelQueue
   * @see #setChannelQueue
   */
  @Generated
  public static final Property channelQueue = newProperty(0, new BInMemoryMessageQueue(5000000), null);

  /**
   * Get the {@code channelQueue} property.
   * @see #channelQueue
   */
  @Generated
  public BAbstractMessageQueue getChannelQueue() { return (BAbstractMessageQueue)get(channelQueue); }

  /**
   * Set the {@code channelQueue} property.
   * @see #channelQueue
   */
  @Generated
  public void setChannelQueue(BAbstractMessageQueue v) { set(channelQueue, v, null); }

  //endregion Property "channelQueue"

  //region Property "maxMessageSize"

  /**
   * Slot for the {@code maxMessageSize} property.
   * @see #getMaxMessageSize
   * @see #setMaxMessageSize
   */
  @Generated
  public static final Property maxMessageSize = newProperty(0, 1000000, BFacets.make("units", BUnit.getUnit("byte")));

  /**
   * Get the {@code maxMessageSize} property.
   * @see #maxMessageSize
   */
  @Generated
  public int getMaxMessageSize() { return getInt(maxMessageSize); }

  /**
   * Set the {@code maxMessageSize} property.
   * @see #maxMessageSize
   */
  @Generated
  public void setMaxMessageSize(int v) { setInt(maxMessageSize, v, null); }

  //endregion Property "maxMessageSize"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BTransportConfig.class);

  //endregion Type

/*+ ------------END BAJA AUTO GENERATED CODE-------------- +*/
/*@ $com.tridium.cloudLink.channel.BTransportConfig(3668918001)1.0$ @*/

  @SuppressWarnings("unused")
  public BTransportConfig()
  {
    super();
  }

  public BTransportConfig(String transportType, String authenticatorId)
  {
    setTransportType(transportType);
    setAuthenticatorId(authenticatorId);
  }

  public BTransportConfig(String transportType, String authenticatorId, int maxMessageSize)
  {
    this(transportType, authenticatorId);
    setMaxMessageSize(maxMessageSize);
  }

  /**
   * Dispatch changed (2), started (11) and stopped (12) framework callbacks.
   */
  @Override
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      case 2:
        fwChanged((Property)a);
        break;
      case 11:
        fwStarted();
        break;
      case 12:
        fwStopped();
        break;
    }

    return super.fw(id, a, b, c, d);
  }

  protected void fwStarted()
  {
    initializeAuthenticator();
    initializeTransport();

    // Adjust facets for maxMessageSize
    setFacets(maxMessageSize, BFacets.make("min", BInteger.make(10_000),
      "max", BInteger.make(10_000_000)));
  }

  protected void fwChanged(Property prop)
  {
    if (!isRunning())
      return;

    if (prop.equals(authenticatorId))
    {
      initializeAuthenticator();
      unregisterTransport();
      initializeTransport();
    }
    else if (prop.equals(transportType))
    {
      unregisterTransport();
      initializeTransport();
    }
  }

  protected void fwStopped()
  {
    unregisterTransport();
  }

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BChannelConfig;
  }

  /**
   * Validate the transport and authenticator, appending any problems to err
   */
  public void validateConfiguration(String prefix, StringBuilder err)
  {
    if (transport == null)
      initializeTransport();

    if (transport == null)
    {
      log.info(() -> String.format("%s: %s", prefix, NO_TRANSPORT));
      err.append(NO_TRANSPORT).append(';');
    }

    // Only check authenticator when transport hasn't been added
    // or when the transport is connection less
    if (authenticator == null && (transport == null || transport instanceof BAbstractConnectionlessTransport))
      initializeAuthenticator();

    if (authenticator == null && (transport == null || transport instanceof BAbstractConnectionlessTransport))
    {
      log.info(() -> String.format("%s: %s with id %s", prefix, NO_AUTHENTICATOR, getAuthenticatorId()));
      err.append(NO_AUTHENTICATOR).append(';');
    }
  }

  public void initializeAuthenticator()
  {
    ((BAbstractClientChannel)getParent().getParent()).getConnectionService().
      ifPresent(srv -> authenticator = srv.getAuthenticator(getAuthenticatorId()));
  }

  protected void initializeTransport()
  {
    BChannelConfig config = (BChannelConfig)getParent();
    ((BAbstractClientChannel)config.getParent()).getConnectionService().
      ifPresent(srv ->
      {
        transport = srv.getTransport(getTransportType(), getAuthenticatorId());
        registerTransport();
      });
  }

  protected void registerTransport()
  {
    if (transport != null)
      transport.registerQueue(getChannelQueue());
  }

  protected void unregisterTransport()
  {
    if (transport != null)
      transport.deregisterQueue(getChannelQueue());
  }

  BAbstractTransport getTransport()
  {
    return transport != null ? transport : new BNullTransport();
  }

  BAbstractClientAuthenticator getAuthenticator()
  {
    return authenticator != null ? authenticator : new BNullClientAuthenticator();
  }

  @Override
  public void spy(SpyWriter spyWriter) throws Exception
  {
    super.spy(spyWriter);
    spyWriter.startProps("BTransportConfig");
    spyWriter.prop("CachedTransportHandleOrd", transport == null ? "null" : transport.getHandleOrd());
    spyWriter.prop("CachedAuthenticatorHandleOrd", authenticator == null ? "null" : authenticator.getHandleOrd());
    spyWriter.endProps();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  private final static Logger log = Logger.getLogger("cloudLink.channel");

  private final static String NO_AUTHENTICATOR = "No authenticator";
  private final static String NO_TRANSPORT = "No transport";

  protected BAbstractClientAuthenticator authenticator;
  protected BAbstractTransport transport;
}
