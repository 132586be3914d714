package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.util.StringWrapper;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;

/**
 * The AmqpDeviceSessionHandler is responsible for managing the telemetry
 * session with the IoT Hub.
 * <br>
 * It provides methods to open the links to the AMQP endpoint to
 * send and receive telemetry.  The links use unique ids.
 */
public class AmqpDeviceSessionHandler
  extends BaseHandler
  implements IAmqpSessionHandler
{
  AmqpDeviceSessionHandler(Session session, AmqpClient client)
  {
    this.client = client;
    this.session = session;
    // Registering this handler routes the session's events here; the session is opened right away
    // on the client's connection.
    BaseHandler.setHandler(session, this);
    session.open();
  }

  /**
   * Sends the message on the telemetry sender link.
   *
   * @param message AmqpMessage type that contains a Proton type Message and our proprietary stuff
   * @return a future that will be completed with the delivery receipt
   */
  public CompletableFuture<Delivery> send(final AmqpMessage message)
  {
    // Requires openLinks to have run, because that is what creates the sender handler.
    return senderHandler.sendMessage(message.getMessage());
  }

  @Override
  public void onSessionLocalClose(Event event)
  {
    log.finest(event.toString());

    log.fine("Amqp device session closed locally");

    closeLinks();
  }

  @Override
  public void onSessionRemoteClose(Event event)
  {
    log.finest(event.toString());

    final Session sess = event.getSession();

    // Only a remote close that arrives while our side is still open counts as unexpected. A remote
    // close that answers our own close is ignored.
    if (sess.getLocalState() == EndpointState.ACTIVE)
    {
      log.config("Amqp device session closed remotely unexpectedly");

      // call the connection lost callback
      client.getCallbackHandler().onConnectionLost(client, new IOException(sess.getRemoteCondition().toString()));

      session.close();
    }
  }

  /**
   * Check if the session is open.
   *
   * @return true if the session is open and active
   */
  public boolean isConnected()
  {
    return Objects.nonNull(session) && (session.getLocalState() == EndpointState.ACTIVE)
      && (session.getRemoteState() == EndpointState.ACTIVE);

  }

  @Override
  public void linkOpened(final BaseHandler linkHandler)
  {
    // check if the link being opened up is the sender or receiver link
    if (linkHandler == senderHandler)
    {
      // A link handler that is neither of ours leaves both flags unchanged.
      senderOpen = true;
    }
    else if (linkHandler == receiverHandler)
    {
      receiverOpen = true;
    }

    // if both links are open complete the connect future
    if (senderOpen && receiverOpen)
    {
      // Both flags must be set; the order in which the two links open does not matter.
      client.connected();
    }
  }

  @Override
  public void linkLost(final ErrorCondition condition, final BaseHandler linkHandler)
  {
    // On a link exception we are going to go ahead and close all handlers
    // and give up being connected.
    close();

    // call the onConnectionLost callback
    client.getCallbackHandler().onConnectionLost(client, new IOException(condition.getDescription()));
  }

  @Override
  public void close()
  {
    closeLinks();

    session.close();
  }

  @Override
  public AmqpClient getClient()
  {
    return client;
  }

  void openLinks()
  {
    // Generate a unique id for the sender and receiver links
    final String linkId = UUID.randomUUID().toString();
    final String id = StringWrapper.getString(client.getConnectionInfo().get("id"));

    // create a sender link
    final Sender sender = session.sender(AmqpTelemetrySenderLinkHandler.getTag(id, linkId));
    senderHandler = new AmqpTelemetrySenderLinkHandler(sender, linkId, this);

    // create a receiver link attached to same session as sender
    final Receiver receiver = session.receiver(AmqpTelemetryReceiverLinkHandler.getTag(id, linkId));
    receiverHandler = new AmqpTelemetryReceiverLinkHandler(receiver, linkId, this);
  }

  void closeLinks()
  {
    if (Objects.nonNull(senderHandler))
    {
      senderHandler.close();
    }
    if (Objects.nonNull(receiverHandler))
    {
      receiverHandler.close();
    }
  }

  private final AmqpClient client;

  private final Session session; // the underlying amqp session for telemetry

  private AmqpTelemetrySenderLinkHandler senderHandler; // link for sending telemetry data
  private AmqpTelemetryReceiverLinkHandler receiverHandler; // link for receiving messages

  /**
   * Set by linkOpened and never cleared here.
   */
  private boolean senderOpen;
  private boolean receiverOpen;

  private static final Logger log = Logger.getLogger("cloudLink.transport.amqp.client");
}
