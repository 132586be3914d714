package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.util.AmqpConfigurationWrapper;
import com.tridium.cloudLink.util.StringWrapper;

import java.util.Objects;
import java.util.logging.Level;

import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;

/**
 * The receiver link of the device session, on which the cloud's messages arrive from the
 * address that the AMQP configuration's link resolver gives, formatted with the device id.
 * <br>
 * Each message is handed to the client's callback handler, then settled, and the credit it
 * used is granted again.
 */
public class AmqpTelemetryReceiverLinkHandler
  extends AmqpReceiverLinkHandler
{
  AmqpTelemetryReceiverLinkHandler(Receiver receiverLink, String linkId, IAmqpSessionHandler sessionHandler)
  {
    super(receiverLink, linkId, sessionHandler);
    this.linkAddress = String.format(AmqpConfigurationWrapper.getReceiverLink(
        sessionHandler.getClient().getConnectionInfo().get("amqpConfiguration")).orElse(""),
      StringWrapper.getString(sessionHandler.getClient().getConnectionInfo().get("id")));
  }

  @Override
  public void onDelivery(Event event)
  {
    log.finest(event.toString());

    final AmqpMessage message = getMessageFromReceiverLink(receiverLink);
    if (Objects.isNull(message))
    {
      return;
    }

    try
    {
      final IAmqpCallbacks callbacks = parentSessionHandler.getClient().getCallbackHandler();
      if (Objects.nonNull(callbacks))
      {
        callbacks.onMessageReceived(message, null);
      }
    }
    catch (RuntimeException ex)
    {
      log.log(Level.INFO, "error handling a received AMQP message", log.isLoggable(Level.FINE) ? ex : null);
    }
    finally
    {
      message.getDelivery().disposition(Accepted.getInstance());
      message.getDelivery().settle();
      receiverLink.flow(1);
    }
  }

  /**
   * The name of the receiver link of a device.
   *
   * @param id the device id
   * @param linkId the unique id of the link
   * @return the link name
   */
  static String getTag(String id, String linkId)
  {
    return RECEIVER_TAG + id + '-' + linkId;
  }

  private static final String RECEIVER_TAG = "receiver_link_telemetry-";
}
