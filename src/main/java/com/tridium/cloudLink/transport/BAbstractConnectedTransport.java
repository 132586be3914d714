package com.tridium.cloudLink.transport;

import static java.lang.String.format;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

/**
 * Telemetry transport abstract implementation. Handles transport connection
 * functionality and other common tasks.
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
    name = "statusMessage",
    type = "String",
    defaultValue = "Disconnected",
    flags = 259
  ),
  @NiagaraProperty(
    name = "connectionInfoName",
    type = "BString",
    defaultValue = "BString.make(\"IoTHub2\")",
    flags = 5
  ),
  @NiagaraProperty(
    name = "connectRetryInterval",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(20)",
    facets = {@Facet("BFacets.make(BFacets.MIN, BRelTime.makeSeconds(5))")}
  ),
  @NiagaraProperty(
    name = "maxConnectRetryInterval",
    type = "BRelTime",
    defaultValue = "BRelTime.makeHours(1)",
    facets = {@Facet("BFacets.make(BFacets.MIN, BRelTime.makeMinutes(30))")}
  ),
  @NiagaraProperty(
    name = "sslProtocol",
    type = "BTlsVersion",
    defaultValue = "BTlsVersion.TLSv1_2",
    flags = 5,
    facets = {@Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")}
  )
})

@NiagaraAction(
  name = "reconnect",
  returnType = "BCompletableFutureWrapper",
  flags = 256
)
public abstract class BAbstractConnectedTransport
  extends BAbstractTransport
{
// <editor-fold desc="BAbstractConnectedTransport Slot definitions"> 
//@formatter:off
    /*+ ------------------------------------------------------------
        BEGIN SLOT DEFINITIONS 
        ------------------------------------------------------------ +*/

  /*
  / Properties
  /------------------------------------------------------------*/

  /**
   
Property authenticatorId
The ID of the {@link BAbstractClientAuthenticator} required to authenticate
 with the service.                                              
   */
  @Generated
  public static final Property authenticatorId = newProperty(1, BString.DEFAULT, null);
  /**
Accessor for the {@link #authenticatorId authenticatorId} property.
@see #authenticatorId
   */
  @Generated
  public String getAuthenticatorId() { return getString(authenticatorId); }
  /** 
Mutator for the {@link #authenticatorId authenticatorId} property.
@see #authenticatorId 
   */
  @Generated
  public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }

  
  /**
   
Property statusMessage
Status message for connect/disconnect.                           
   */
  @Generated
  public static final Property statusMessage = newProperty(259, "Disconnected", null);
  /**
Accessor for the {@link #statusMessage statusMessage} property.
@see #statusMessage
   */
  @Generated
  public String getStatusMessage() { return getString(statusMessage); }
  /** 
Mutator for the {@link #statusMessage statusMessage} property.
@see #statusMessage 
   */
  @Generated
  public void setStatusMessage(String v) { setString(statusMessage, v, null); }

  
  /**
   
Property connectionInfoName
Name of the ConnectionInfo used for connecting to cloud provider
& retrieving the hostname, clientId, and other information.
   */
  @Generated
  public static final Property connectionInfoName = newProperty(5, BString.make("IoTHub2"), null);
  /**
Accessor for the {@link #connectionInfoName connectionInfoName} property.
@see #connectionInfoName
   */
  @Generated
  public String getConnectionInfoName() { return getString(connectionInfoName); }
  /** 
Mutator for the {@link #connectionInfoName connectionInfoName} property.
@see #connectionInfoName 
   */
  @Generated
  public void setConnectionInfoName(String v) { setString(connectionInfoName, v, null); }

  
  /**
   
Property connectRetryInterval
The retry interval between connection attempts.                  
   */
  @Generated
  public static final Property connectRetryInterval = newProperty(0, BRelTime.makeSeconds(20), BFacets.make("min", BRelTime.makeSeconds(5)));
  /**
Accessor for the {@link #connectRetryInterval connectRetryInterval} property.
@see #connectRetryInterval
   */
  @Generated
  public BRelTime getConnectRetryInterval() { return (BRelTime)get(connectRetryInterval); }
  /** 
Mutator for the {@link #connectRetryInterval connectRetryInterval} property.
@see #connectRetryInterval 
   */
  @Generated
  public void setConnectRetryInterval(BRelTime v) { set(connectRetryInterval, v, null); }

  
  /**
   
Property maxConnectRetryInterval
The max retry interval between connection attempts.              
   */
  @Generated
  public static final Property maxConnectRetryInterval = newProperty(0, BRelTime.makeHours(1), BFacets.make("min", BRelTime.makeMinutes(30)));
  /**
Accessor for the {@link #maxConnectRetryInterval maxConnectRetryInterval} property.
@see #maxConnectRetryInterval
   */
  @Generated
  public BRelTime getMaxConnectRetryInterval() { return (BRelTime)get(maxConnectRetryInterval); }
  /** 
Mutator for the {@link #maxConnectRetryInterval maxConnectRetryInterval} property.
@see #maxConnectRetryInterval 
   */
  @Generated
  public void setMaxConnectRetryInterval(BRelTime v) { set(maxConnectRetryInterval, v, null); }

  
  /**
   
Property sslProtocol
The version of the SSL/TLS protocol to be used for secure
connections.                               
   */
  @Generated
  public static final Property sslProtocol = newProperty(5, BTlsVersion.TLSv1_2, BFacets.make("security", BBoolean.TRUE));
  /**
Accessor for the {@link #sslProtocol sslProtocol} property.
@see #sslProtocol
   */
  @Generated
  public BTlsVersion getSslProtocol() { return (BTlsVersion)get(sslProtocol); }
  /** 
Mutator for the {@link #sslProtocol sslProtocol} property.
@see #sslProtocol 
   */
  @Generated
  public void setSslProtocol(BTlsVersion v) { set(sslProtocol, v, null); }

  
  /**
   
Action reconnect
Action invoked to force reconnect/reinitialization of the SDK client.
   
@see #reconnect
   */
  @Generated
  public static final Action reconnect = newAction(256, null);

  /**
   * Invoke the {@link #reconnect reconnect} action.
   */
  @Generated
  public BCompletableFutureWrapper reconnect() { return (BCompletableFutureWrapper)invoke(reconnect, null, null); }

  /*+ ------------------------------------------------------------
      END SLOT DEFINITIONS 
      ------------------------------------------------------------ +*/
//@formatter:on
// </editor-fold>

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractConnectedTransport.class);
  
  /////////////////////////////////////////////////////////////////
  // Class Methods
  /////////////////////////////////////////////////////////////////   

  /**
   * {@inheritDoc}
   */
  @Override
  protected void fwStarted()
  {
    super.fwStarted();
    // We can't do much to recover from a fatal fault, so just return, avoid creating a thread, etc...
    if (getConnectionService().map(BAbstractService::isFatalFault).orElse(true)) {
      return;
    }
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor(getThreadName(), 2, TimeUnit.MINUTES);
    metricHelper = new MetricHelper();
    addConnectionCallback(metricHelper);
    initializeAuthenticator();
    setupInboundMessaging();
    ensureDisplayNameMap();
    nextRetryIntervalMillis = getBaseConnectRetryInterval().getMillis();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void fwChanged(Property prop)
  {
    super.fwChanged(prop);

    // We can't do much to recover from a fatal fault, so just return...
    if (!isRunning() || getConnectionService().map(BAbstractService::isFatalFault).orElse(true)) {
      return;
    }

    if (prop.equals(status) && transportStarted)
    {
      BStatus currentStatus = getStatus();
      if (!currentStatus.isDisabled() && currentStatus.isDown() && !isConnected() && !isConnecting())
      {
        reconnectFuture = executor.schedule(() ->
        {
          connectFuture = connect();
          connectFuture.whenComplete((res, err) -> {
            if (err != null)
            {
              log.log(Level.WARNING, "unable to connect when transport enabled",
                      log.isLoggable(Level.FINE) ? err : null);
            }
          });

        }, 0, TimeUnit.MILLISECONDS);
      }
      else
      {
        if (getStatus().isDisabled())
        {
          disconnect();
        }
      }
    }
    else if (prop.equals(authenticatorId))
    {
      initializeAuthenticator();
    }
  }

  protected boolean isConnecting()
  {
    return ((connectFuture != null) && (!connectFuture.isDone())) ||
      ((reconnectFuture != null) && (!reconnectFuture.isDone()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void descendantsStarted()
    throws Exception
  {
    // We can't do much to recover from a fatal fault, so just return...
    // Depending on a when the ConnectionService was able to start, we may not even be able to connection directly to the cloud.
    // In this case its useless to spin up a new thread as it will never be able to properly connect.
    if (getConnectionService().map(BAbstractService::isFatalFault).orElse(true)) {
      return;
    }
    getConnectionService().ifPresent(ccs->
      ccs.registerForConnectionServiceReady(() -> {
      if (canConnect())
      {
        reconnectFuture = executor.schedule(() -> {
          connectFuture = connect();
          connectFuture.whenComplete((res, err) -> {
            if (err != null) {
              log.log(Level.WARNING, "unable to connect when transport enabled",
                      log.isLoggable(Level.FINE) ? err : null);
            }
          });
          transportStarted = true;
        }, 0, TimeUnit.MILLISECONDS);
      }
      else
      {
        transportStarted = true;
      }
    }));
  }

  @Override
  public void stopped() throws Exception {
    super.stopped();
    disconnect();
    if (executor != null)
    {
      executor.shutdownNow();
    }
  }

  /**
   * Check if the transport is currently connected.
   * @return true if the transport is connected, false otherwise
   */
  public abstract boolean isConnected();

  public boolean canConnect()
  {
    return authenticator != null && isOperational();
  }

  /**
   * Attempt to initiate a connection, if not already connected of connecting.
   */
  public abstract CompletableFuture<?> connect();

  public BCompletableFutureWrapper doReconnect()
  {
    try
    {
      disconnect();
      connectFuture = connect();
      return BCompletableFutureWrapper.make(connectFuture);
    }
    catch (Exception ex)
    {
      getLogger().log(Level.WARNING, "reconnect failed", getLogger().isLoggable(Level.FINE) ? ex : null);
      String exMessage = ex.getLocalizedMessage();
      if (exMessage == null)
      {
        exMessage = ex.toString();
      }
      setStatusMessage(exMessage);
      CompletableFuture<Void> future = new CompletableFuture<>();
      future.completeExceptionally(ex);
      return BCompletableFutureWrapper.make(future);
    }
  }

  /**
   * Attempt to disconnect, if connected.
   */
  public abstract boolean disconnect();

  /**
   * Handle successful connection
   */
  protected void connectSuccess()
  {
    log.info(() -> format("CloudLink %s transport connected", getTransportType()));
    setStatusMessage(lex.getText("transport.connected"));

    // Reset retry info
    connectFailureCount = 0;
    nextRetryIntervalMillis = getBaseConnectRetryInterval().getMillis();
    nextRetryTime = BAbsTime.NULL;

    // Inform connection callbacks of successful connection
    for (IConnectionCallback cc: connectCallbacks)
    {
      try
      {
        cc.onConnect();
      }
      catch (Exception ex)
      {
        log.log(Level.INFO, "error calling connection callback",
                log.isLoggable(Level.FINE) ? ex : null);
      }
    }
  }

  /**
   * Failed connection. Handles scheduling of future connection attempts, setting wait status,
   * and updating next retry time.
   *
   * @param reasonKey the lexicon key for the failure reason
   * @return the scheduled connection attempt
   */
  protected ScheduledFuture<?> connectFailWithBackOff(String reasonKey)
  {
    return connectFailWithBackOff(reasonKey, null, "");
  }

  /**
   * Failed connection. Handles scheduling of future connection attempts, setting wait status,
   * and updating next retry time.
   *
   * @param reasonKey the lexicon key for the failure reason
   * @param throwable the throwable causing the failure
   * @param args the format args for the reasonKey
   * @return the scheduled connection attempt
   */
  protected ScheduledFuture<?> connectFailWithBackOff(String reasonKey, Throwable throwable, Object ... args)
  {
    String message = lex.getText(reasonKey, args);
    setStatusMessage(message);
    log.log(Level.INFO, log.isLoggable(Level.FINE) ? throwable : null,
            () -> format("CloudLink %s transport failed to connect [%s], scheduling retry", getTransportType(), message));
    connectFailureCount++;
    long interval = computeRetryInterval();
    nextRetryTime = BAbsTime.now().add(BRelTime.make(interval));
    return executor.schedule((Callable<CompletableFuture>)this::connect, interval, TimeUnit.MILLISECONDS);
  }

  /**
   * Failed connection. Handles scheduling of future connection attempts if retryable, and updating
   * transport status.
   *
   * @param reasonKey the lexicon key for the failure reason
   * @param throwable the throwable causing the failure
   * @param args the format args for the reasonKey
   * @return the scheduled connection attempt, or null if none.
   */
  protected ScheduledFuture<?> connectFail(boolean retryable, String reasonKey, Throwable throwable, Object ... args)
  {
    String message = lex.getText(reasonKey, args);
    setStatusMessage(message);
    if (retryable)
    {
      log.log(Level.INFO, log.isLoggable(Level.FINE) ? throwable : null,
        () -> format("CloudLink %s transport failed to connect [%s], scheduling retry", getTransportType(), message));
      long interval = getConnectRetryInterval().getMillis();
      nextRetryTime = BAbsTime.now().add(BRelTime.make(interval));
      return executor.schedule((Callable<CompletableFuture>)this::connect, interval, TimeUnit.MILLISECONDS);
    }
    else
    {
      log.log(Level.INFO, log.isLoggable(Level.FINE) ? throwable : null,
        () -> format("CloudLink %s transport connection failed: %s", getTransportType(), message));
    }
    return null;
  }

  /**
   * Failed connection. Handles scheduling of future connection attempts if retryable, and updating
   * transport status.
   *
   * @param reasonKey the lexicon key for the failure reason
   * @return the scheduled connection attempt, or null if none
   */
  protected ScheduledFuture<?> connectFail(boolean retryable, String reasonKey)
  {
    return connectFail(retryable, reasonKey, null, "");
  }

  /**
   * Add a Connection Callback which will be called upon successful connection or disconnection
   * @param callback callback
   */
  public void addConnectionCallback(IConnectionCallback callback)
  {
    connectCallbacks.add(callback);
  }

  public void removeConnectionCallback(IConnectionCallback callback)
  {
    connectCallbacks.remove(callback);
  }

  public void addMessageCallback(String key, IMessageCallback callback)
  {
    if (!messageCallbacks.containsKey(key))
    {
      messageCallbacks.put(key, new CopyOnWriteArraySet<>());
    }
    messageCallbacks.get(key).add(callback);
  }

  public void removeMessageCallback(String key, IMessageCallback callback)
  {
    if (!messageCallbacks.containsKey(key))
    {
      getLogger().config(() -> format("Attempt to remove callback for unknown key [%s]", key));
      return;
    }
    messageCallbacks.get(key).remove(callback);
  }

  protected void processMessageCallbacks(IMessage message, String key) {
    for(IMessageCallback messageCallback : messageCallbacks.get(key)) {
      try {
        messageCallback.onMessage(message);
      } catch (Exception ex) {
        log.log(Level.INFO, "Error invoking message callback for message",
                log.isLoggable(Level.FINE) ? ex : null);
      }
    }
  }
  /**
   * Set a unique message response callback. Each correlation id can only be used one time per
   * connection. The method allows the caller to specify a unique callback for the response
   * to this message.
   * @param correlationId correlation id of the message
   * @param callback response callback
   */
  public void setMessageResponseCallback(String correlationId, IMessageCallback callback)
  {
    messageResponseCallbacks.put(correlationId, callback);
  }

  /**
   * Subclasses should setup and listen of inbound messages
   */
  public abstract void setupInboundMessaging();

  @Override
  public boolean canSend()
  {
    return isConnected() && isOperational();
  }

  /**
   * Grab the authenticator and cache the instance
   */
  public void initializeAuthenticator()
  {
    getConnectionService().ifPresent(srv -> authenticator = srv.getAuthenticator(getAuthenticatorId()));
  }

  private void ensureDisplayNameMap()
  {
    Property displayNamesProp = getProperty(DISPLAY_NAMES_PROP);
    if (displayNamesProp == null) {
      // Initialize from scratch
      HashMap<String, BFormat> map = new HashMap<>();
      map.put("connectRetryInterval", BFormat.make(lex.get("transport.baseConnectRetryInterval")));
      add(DISPLAY_NAMES_PROP, BNameMap.make(map), 4);
    }
    else
    {
      BValue displayNames = get(displayNamesProp);
      if ((displayNames instanceof BNameMap)) {
        // Already a name map. Just append our new name(s)
        set(DISPLAY_NAMES_PROP,
          BNameMap.make((BNameMap) displayNames,
            "connectRetryInterval", lex.get("transport.baseConnectRetryInterval")));
      }
      else
      {
        // Not a name map, so replace it with a new one
        HashMap<String, BFormat> map = new HashMap<>();
        map.put("connectRetryInterval", BFormat.make(lex.get("transport.baseConnectRetryInterval")));
        set(DISPLAY_NAMES_PROP, BNameMap.make(map));
      }
    }
  }

  protected long computeRetryInterval()
  {
    // Ensure the minimum
    nextRetryIntervalMillis = Math.max(nextRetryIntervalMillis, MIN_RETRY_INTERVAL_MILLIS);
    long interval = nextRetryIntervalMillis;
    nextRetryIntervalMillis = (long)(BACKOFF_FACTOR * nextRetryIntervalMillis * (1 + Math.random()));
    // Ensure the maximum, which is never below 30 minutes
    nextRetryIntervalMillis = (long)Math.min(nextRetryIntervalMillis,
      Math.max(getMaxConnectRetryInterval().getMillis(), 1800000L));
    return interval;
  }

  public BRelTime getBaseConnectRetryInterval()
  {
    return getConnectRetryInterval();
  }

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps();
    out.trTitle(BAbstractConnectedTransport.class.getSimpleName(), 2);
    out.prop("executor", executor);
    out.prop("authenticator", authenticator);
    out.prop("connectFailureCount", connectFailureCount);
    out.prop("nextRetryIntervalMillis", nextRetryIntervalMillis);
    out.prop("nextRetryTime", nextRetryTime);
    out.prop("connectCallbacks", connectCallbacks);
    out.endProps();
    out.startProps("messageCallbacks");
    messageCallbacks.forEach(out::prop);
    out.endProps();
    out.startProps("messageResponseCallbacks");
    messageResponseCallbacks.forEach(out::prop);
    out.endProps();
    if (metricHelper != null) {
      metricHelper.spy(out);
    }
    super.spy(out);
  }

  protected abstract String getThreadName();

  protected abstract Logger getLogger();

  @Override
  public void doResetMetrics() {
    super.doResetMetrics();
    if (metricHelper != null) {
      metricHelper.reset();
    }
  }

  protected class MetricHelper implements IConnectionCallback
  {

    @Override
    public void onConnect() {
      connectionCount++;
      lastConnectionTime = System.currentTimeMillis();
    }

    @Override
    public void onDisconnect() {
      lastDisconnectionTime = System.currentTimeMillis();
    }

    public void messageReceived(int length) {
      messagesReceivedCount++;
      bytesReceivedCount += length;
      lastMessagesReceivedTime = System.currentTimeMillis();
    }

    private long connectionCount;
    private long lastConnectionTime;
    private long lastDisconnectionTime;
    private long messagesReceivedCount;
    private long bytesReceivedCount;
    private long lastMessagesReceivedTime;

    public void spy(SpyWriter out) {
      out.startProps("Connections");
      out.trTitle("General", 2);
      out.prop("Client Connection Count", connectionCount);
      out.prop("Last Client Connection Time", toDateTimeString(lastConnectionTime));
      out.prop("Last Client Disconnect Time", toDateTimeString(lastDisconnectionTime));
      out.trTitle("Messages Received", 2);
      out.prop("Total Messages Received Count", messagesReceivedCount);
      out.prop("Total Bytes Received Count", bytesReceivedCount);
      out.prop("Last Message Received Time", toDateTimeString(lastMessagesReceivedTime));
      out.endProps();
    }

    public void reset() {
      connectionCount = 0L;
      lastConnectionTime = 0L;
      lastDisconnectionTime = 0L;
      messagesReceivedCount = 0L;
      bytesReceivedCount = 0L;
      lastMessagesReceivedTime = 0L;

    }
  }

  protected final List<IConnectionCallback> connectCallbacks = new CopyOnWriteArrayList<>();
  protected final Map<String, Set<IMessageCallback>> messageCallbacks = new ConcurrentHashMap<>();
  protected final Map<String, IMessageCallback> messageResponseCallbacks = new ConcurrentHashMap<>();

  protected static final Lexicon lex = Lexicon.make(BAbstractConnectedTransport.class);

  private static final String DISPLAY_NAMES_PROP = "displayNames";
  private static final long BACKOFF_FACTOR = 2L;  // factor to apply each subsequent reconnect attempt
  private static final long MIN_RETRY_INTERVAL_MILLIS = 5000L;  // minimum 5 sec

  protected CompletableFuture<?> connectFuture; // connecting task, may not start immediately
  protected ScheduledFuture<?> reconnectFuture;
  protected int connectFailureCount;
  protected long nextRetryIntervalMillis;
  protected BAbsTime nextRetryTime = BAbsTime.NULL;
  protected BAbstractClientAuthenticator authenticator;
  protected ScheduledExecutorService executor;
  protected MetricHelper metricHelper;
  protected boolean transportStarted;
}
