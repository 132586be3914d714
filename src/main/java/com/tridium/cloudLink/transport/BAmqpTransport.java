package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.internal.AmqpClient;
import com.tridium.cloudLink.transport.internal.IAmqpCallbacks;
import com.tridium.cloudLink.util.IValueWrapper;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Section;

/**
 * Transport that implements the AMQP protocol.  This transport uses an underlying AmqpClient.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "connectionType",
  type = "BAmqpConnectionType",
  defaultValue = "BAmqpConnectionType.amqpWs"
)
@NiagaraProperty(
  name = "trustAnchors",
  type = "BVector",
  defaultValue = "new BVector()",
  flags = 7,
  facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
)
public class BAmqpTransport
  extends BAbstractConnectedTransport
  implements IAmqpCallbacks
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the {@code connectionType} property.
   *
   */
  public static final Property connectionType = newProperty(0, BAmqpConnectionType.amqpWs, null);

  /**
   * Get the {@code connectionType} property.
   *
   */
  public BAmqpConnectionType getConnectionType() { return (BAmqpConnectionType)get(connectionType); }

  /**
   * Set the {@code connectionType} property.
   *
   */
  public void setConnectionType(BAmqpConnectionType v) { set(connectionType, v, null); }

  /**
   * Slot for the {@code trustAnchors} property.
   *
   */
  public static final Property trustAnchors = newProperty(7, new BVector(), BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  /**
   * Get the {@code trustAnchors} property.
   *
   */
  public BVector getTrustAnchors() { return (BVector)get(trustAnchors); }

  /**
   * Set the {@code trustAnchors} property.
   *
   */
  public void setTrustAnchors(BVector v) { set(trustAnchors, v, null); }

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAmqpTransport.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

  /**
   * Thread name for this transport.
   */
  @Override
  protected String getThreadName() {
    return "cloudLink.transport.amqp";
  }

  /**
   * Logger for this transport.
   */
  @Override
  protected Logger getLogger() {
    return log;
  }

  // region Connected Transport Abstract Method Implementations
  /**
   * method indicating if this transport is connected.
   */
  @Override
  public boolean isConnected()
  {
    // A null client counts as disconnected. The client is cleared on disconnect and after every
    // failed connect attempt.
    return client != null && client.isConnected();
  }

  /**
   * Abstract method to connect this transport.
   * The implementation of this connect method will get the connection info from the authenticator,
   * then use the returned value to call the AMQP client.
   *
   * @return a future that completes when the connect attempt has finished.
   */
  @Override
  public CompletableFuture<?> connect()
  {
    // These early failures return a future completed with false rather than failing exceptionally,
    // and they do not store a reconnectFuture.
    if (!isOperational()) {
      connectFail(false, "transport.nonoperational");
      return CompletableFuture.completedFuture(false);
    }
    if (authenticator == null) {
      connectFail(false, "transport.noAuthenticator");
      return CompletableFuture.completedFuture(false);
    }

    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<CompletableFuture<?>>) () -> {
        try {
          setStatusMessage(lex.getText("transport.connecting"));

          // If we got connect called and it's already connected, close the old connection (this should never happen)
          if (client != null) {
            log.config("Connect called while AMQP client is not null, this should never happen.");
            client.disconnect();
            client = null;
          }

          Map<String, IValueWrapper<?>> connectionInfo = authenticator.getConnectionInfo(getConnectionInfoName());
          // Unlike the checks above, this failure's result is kept in reconnectFuture, so
          // disconnect() can cancel it.
          if (connectionInfo.isEmpty()) {
            reconnectFuture = connectFail(true, "transport.noConnectionInfo");
            return CompletableFuture.completedFuture(false);
          }

          // The web socket flag comes from connectionType. The SSL protocol is passed as its
          // display tag, not as the enum.
          client = new AmqpClient(getConnectionType().equals(BAmqpConnectionType.amqpWs),
            getSslProtocol().getDisplayTag(null));
          CompletableFuture<Boolean> future = client.connect(this, connectionInfo);

          // Fail the connection if it has not completed within five minutes.
          executor.schedule(() -> future.completeExceptionally(new TimeoutException("Timeout connecting AMQP transport")),
            5, TimeUnit.MINUTES);

          // On failure the client is disconnected and cleared before the back-off retry is
          // scheduled. On success immediateReconnect is armed, so the first later loss reconnects
          // without back-off.
          return future.whenComplete((ignore, error) -> {
            if (error != null) {
              client.disconnect();
              client = null;
              reconnectFuture = connectFailWithBackOff("transport.connectionFailure", error, error.getMessage());
            } else {
              immediateReconnect = true;
              connectSuccess();
            }
            updateStatus();
          });
        } catch (Exception ex) {
          // This catches synchronous failures from getConnectionInfo, the AmqpClient constructor
          // or client.connect. The caller gets an exceptionally completed future instead of a
          // thrown exception.
          reconnectFuture = connectFailWithBackOff("transport.connectionFailure", ex, ex.getMessage());
          if (client != null) {
            client.disconnect();
            client = null;
          }

          CompletableFuture<Void> failure = new CompletableFuture<>();
          failure.completeExceptionally(ex);
          return failure;
        }
      });
    } catch (PrivilegedActionException err) {
      connectFail(false, "transport.permissionFail");

      CompletableFuture<Void> failed = new CompletableFuture<>();
      failed.completeExceptionally(err.getException());
      return failed;
    }
  }

  /**
   * Abstract method to disconnect this transport.
   *
   * @return boolean for if the disconnect attempt was successful.
   */
  @Override
  public boolean disconnect()
  {
    // A pending retry is cancelled first so it cannot reopen the connection after this disconnect.
    if (reconnectFuture != null) {
      reconnectFuture.cancel(true);
      reconnectFuture = null;
    }

    // Callbacks run only if a live connection existed. An exception from one callback is logged
    // and does not stop the others; the stack trace is attached only at FINE.
    if (isConnected()) {
      for (IConnectionCallback cc : connectCallbacks) {
        try {
          cc.onDisconnect();
        } catch (Exception ex) {
          log.log(Level.INFO, "error calling disconnect callback",
            log.isLoggable(Level.FINE) ? ex : null);
        }
      }
    }

    if (client != null) {
      client.disconnect();
      client = null;
    }

    log.info(() -> String.format("CloudLink %s transport disconnected", getTransportType()));
    // Status is always set down and true is returned, even when nothing was connected.
    setStatus(BStatus.makeDown(getStatus(), true));
    setStatusMessage(lex.getText("transport.disconnected"));
    return true;
  }
  // endregion (Connected Transport Abstract Method Implementations)

  /**
   * Set up inbound message handlers
   */
  @Override
  public void setupInboundMessaging() {
    // Throws IllegalStateException if the connection service or the AMQP message handler factory
    // cannot be found.
    BAbstractCloudLinkHandlerFactory factory = (BAbstractCloudLinkHandlerFactory)
      ((BCloudConnectionService) getConnectionService()
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
        .getMessageHandlerFactory(getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    // These casts assume the factory registered for "AMQP" yields handlers that read AmqpMessage.
    keyGetter = (IGetMessageKey<AmqpMessage>) factory.getMessageKeyHandler();
    correlationIdGetter = (IGetMessageKey<AmqpMessage>) factory.getMessageCorrelationIdHandler();
    messageLogger = factory.getMessageLogger();
  }

  /**
   * The type of the transport.
   */
  @Override
  public String getTransportType()
  {
    return "AMQP";
  }

  /**
   * Method called to send a message.
   *
   * @param payload The MessageWrapper that contains a message to be sent via this transport.
   */
  @Override
  public void send(final MessageWrapper<? extends IMessage> payload)
    throws IOException
  {
    try {
      // A transport that cannot send, or a payload that is not an AmqpMessage, throws directly.
      // Only send results and privileged failures reach the transport future.
      if (!canSend()) {
        throw new IOException("CloudLink AMQP transport not connected");
      }
      if (!(payload.getMessage() instanceof AmqpMessage)) {
        throw new IllegalArgumentException("Invalid message type for CloudLink AMQP transport " + payload.getMessage().getClass().getName());
      }
      AccessController.doPrivileged((PrivilegedExceptionAction<Object>)() -> {
        AmqpMessage message = (AmqpMessage) payload.getMessage();
        client.send(message)
          .whenComplete((result, err) ->
          {
            if (err != null) {
              payload.getTransportFuture().completeExceptionally(err);
            } else {
              // The transport future completes asynchronously, when the client's send completes,
              // not when this method returns.
              payload.getTransportFuture().complete(new AmqpResponse(result));
            }
          });
        return null;
      });
    } catch (PrivilegedActionException e) {
      Exception inner = e.getException();
      payload.getTransportFuture().completeExceptionally(inner);
    }
  }

  // region IAmqpCallbacks implementation
  /**
   * This callback exposes received messages from the underlying client.
   *
   * @param message the message received from the AMQP client.
   */
  @Override
  public void onMessageReceived(IMessage message, Throwable err) {
    // The message is assumed to be an AmqpMessage; any other IMessage throws ClassCastException
    // here.
    log.config("Received AMQP message, messageId = " + ((AmqpMessage)message).getAmqpProperties().getMessageId());
    metricHelper.messageReceived(message.getLength());

    // Decompression runs before the message logger and the callbacks, so both see the uncompressed
    // body.
    if (message.getMetadata().get("MessageContentType") != null) {
      String contentType = message.getMetadata().get("MessageContentType").toString();
      for (String type: decompressorTypeMap.keySet()) {
        if (contentType.endsWith(type)) {
          byte[] payload = uncompressData(type, message.getPayload(), ((AmqpMessage)message).getMessage().getMessageId().toString());
          Binary binary = new Binary(payload);
          Section section = new Data(binary);
          ((AmqpMessage)message).getMessage().setBody(section);
        }
      }
    }

    messageLogger.accept(message);

    if (correlationIdGetter == null) {
      log.config("CloudLink AMQP Message received when correlationIdGetter is null");
    } else {
      String correlationId = correlationIdGetter.getKey((AmqpMessage) message);
      // A message with a non-empty correlation id never reaches keyed callbacks, even when no
      // response callback is waiting. A response callback is used once and is removed only after
      // onMessage returns.
      if (correlationId != null && !correlationId.isEmpty()) {
        // a correlated response takes priority over keyed callbacks
        if (messageResponseCallbacks.containsKey(correlationId)) {
          messageResponseCallbacks.get(correlationId).onMessage(message);
          messageResponseCallbacks.remove(correlationId);
        } else {
          log.fine(() -> String.format("Message with correlation id [%s] received which has no pending callback.", correlationId));
        }
        return;
      }
    }

    if (keyGetter == null) {
      log.config("CloudLink AMQP Message received when keyGetter is null");
      return;
    }
    final String key = keyGetter.getKey((AmqpMessage) message);
    if (!messageCallbacks.containsKey(key)) {
      log.finest(() -> String.format("Message with key [%s] received which has no callbacks registered.", key));
      return;
    }

    // Keyed callbacks run on the thread pool. Correlated responses run on the thread that
    // delivered the message.
    threadPool.execute(() -> processMessageCallbacks(message, key));
  }

  /**
   * This callback is called any time the underlying client has a connection loss.
   *
   * @param client The AMQP client that detected the connection loss.
   */
  @Override
  public void onConnectionLost(AmqpClient client, Throwable err)
  {
    // Losses reported by a replaced client are only logged, so a stale client cannot trigger a
    // reconnect.
    if (client != this.client) {
      log.log(Level.FINE, "onConnectionLost called by client that is not the current client " + client,
        log.isLoggable(Level.FINE) ? err : null);
      return;
    }

    // Notify the registered connect callbacks
    for (IConnectionCallback cc : connectCallbacks) {
      // Unlike in disconnect(), an exception from a callback here is not caught and stops the
      // remaining steps.
      cc.onDisconnect();
    }

    // We will only get an immediate reconnect if the connection successfully completed
    if (immediateReconnect) {
      // The flag is cleared before reconnecting, so each successful connection gets at most one
      // immediate reconnect. If that attempt fails, connect() itself schedules back-off.
      immediateReconnect = false;
      try {
        connectFuture = connect();
      } catch (Exception reconnectExc) {
        // If a retry is already pending, no second one is scheduled; the failure is only recorded.
        if ((reconnectFuture != null) && (!reconnectFuture.isDone())) {
          connectFail(false, "transport.connectionLostNoRetry", reconnectExc, reconnectExc.getMessage());
        } else {
          reconnectFuture = connectFailWithBackOff("transport.connectionLost", reconnectExc, reconnectExc.getMessage());
        }
      }
    } else {
      if ((reconnectFuture != null) && (!reconnectFuture.isDone())) {
        connectFail(false, "transport.connectionLostNoRetry", err, err.getMessage());
      } else {
        reconnectFuture = connectFailWithBackOff("transport.connectionLost", err, err.getMessage());
      }
    }
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps();
    out.trTitle("BAmqpTransport", 2);
    out.prop("client", client);
    out.prop("reconnectFuture", reconnectFuture);
    out.prop("immediateReconnect", immediateReconnect);
    out.prop("keyGetter", keyGetter);
    out.prop("correlationIdGetter", correlationIdGetter);
    out.prop("messageLogger", messageLogger);
    out.endProps();
    super.spy(out);
  }

  private static final Logger log = Logger.getLogger("cloudLink.transport.amqp");

  private AmqpClient client;
  private IGetMessageKey<AmqpMessage> keyGetter;
  private IGetMessageKey<AmqpMessage> correlationIdGetter;
  private Consumer<IMessage> messageLogger;
  /**
   * Starts false, so a connection lost before any successful connect goes through back-off.
   */
  private boolean immediateReconnect;
  // endregion (IAmqpCallbacks implementation)
}
