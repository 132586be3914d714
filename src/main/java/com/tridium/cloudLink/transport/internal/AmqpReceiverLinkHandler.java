package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.transport.AmqpMessage;

import java.util.Collections;
import java.util.logging.Logger;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.amqp.transport.SenderSettleMode;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.message.Message;

/**
 * The AmqpReceiverLinkHandler manages one receiver link of a session.
 * <br>
 * The link is opened with its source address once the subclass has set it, when the link's
 * init event is handled, and the broker is granted credit. Subclasses handle the deliveries, reading each into an
 * {@link AmqpMessage}.
 */
public class AmqpReceiverLinkHandler
  extends BaseHandler
{
  AmqpReceiverLinkHandler(Receiver receiverLink, String linkId, IAmqpSessionHandler sessionHandler)
  {
    this.receiverLink = receiverLink;
    this.parentSessionHandler = sessionHandler;

    receiverLink.setProperties(Collections.singletonMap(Symbol.getSymbol(AmqpConstants.CORRELATION_ID_KEY), linkId));
    receiverLink.setSenderSettleMode(SenderSettleMode.UNSETTLED);
    receiverLink.setReceiverSettleMode(ReceiverSettleMode.FIRST);

    BaseHandler.setHandler(receiverLink, this);
  }

  @Override
  public void onLinkInit(Event event)
  {
    log.finest(event.toString());

    Source source = new Source();
    source.setAddress(linkAddress);
    receiverLink.setSource(source);
    receiverLink.setTarget(new Target());
    receiverLink.open();

    receiverLink.flow(CREDIT);
  }

  @Override
  public void onLinkRemoteOpen(Event event)
  {
    log.finest(event.toString());

    parentSessionHandler.linkOpened(this);
  }

  @Override
  public void onLinkRemoteClose(Event event)
  {
    log.finest(event.toString());

    if (receiverLink.getLocalState() == EndpointState.ACTIVE)
    {
      parentSessionHandler.linkLost(receiverLink.getRemoteCondition(), this);
    }
  }

  /**
   * Read the link's current delivery, once it has fully arrived, into a message.
   *
   * @param receiverLink the link
   * @return the message with its delivery, or null when no complete delivery is there
   */
  protected AmqpMessage getMessageFromReceiverLink(Receiver receiverLink)
  {
    final Delivery delivery = receiverLink.current();
    if (delivery == null || !delivery.isReadable() || delivery.isPartial())
    {
      return null;
    }

    final byte[] buffer = new byte[delivery.pending()];
    final int length = receiverLink.recv(buffer, 0, buffer.length);
    receiverLink.advance();

    final Message message = Proton.message();
    message.decode(buffer, 0, length);
    return new AmqpMessage(message, delivery);
  }

  /**
   * Close the link.
   */
  void close()
  {
    receiverLink.close();
  }

  protected String linkAddress; // source address of the link
  protected final IAmqpSessionHandler parentSessionHandler;
  protected final Receiver receiverLink;

  protected static final int CREDIT = 10;

  protected static final Logger log = Logger.getLogger("cloudLink.transport.amqp.client");
}
