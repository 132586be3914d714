package com.tridium.cloudLink.transport.internal;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.amqp.transport.DeliveryState;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.amqp.transport.SenderSettleMode;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.message.Message;

/**
 * The AmqpSenderLinkHandler manages one sender link of a session.
 * <br>
 * The link is opened with its target address once the subclass has set it, when the link's
 * init event is handled.
 * Messages handed to it are queued and sent on the reactor's thread, each as an encoded
 * delivery with a unique tag, as long as the broker gives credit; the future of each message
 * completes with its Delivery when the broker settles it, exceptionally when the broker
 * does not accept it.
 */
public class AmqpSenderLinkHandler
  extends BaseHandler
{
  AmqpSenderLinkHandler(Sender senderLink, String linkId, IAmqpSessionHandler sessionHandler)
  {
    this.senderLink = senderLink;
    this.parentSessionHandler = sessionHandler;

    Map<Symbol, Object> properties = new HashMap<>();
    properties.put(Symbol.getSymbol(AmqpConstants.CORRELATION_ID_KEY), linkId);
    properties.put(Symbol.getSymbol(AmqpConstants.API_VERSION_KEY), AmqpConstants.IOTHUB_API_VERSION);
    properties.put(Symbol.getSymbol(AmqpConstants.VERSION_IDENTIFIER_KEY), CLIENT_VERSION);
    senderLink.setProperties(properties);
    senderLink.setSenderSettleMode(SenderSettleMode.UNSETTLED);
    senderLink.setReceiverSettleMode(ReceiverSettleMode.FIRST);

    BaseHandler.setHandler(senderLink, this);
  }

  /**
   * Queue a message to be sent on this link.
   *
   * @param message the message to send
   * @return a future completed with the delivery once the broker has settled it
   */
  CompletableFuture<Delivery> sendMessage(Message message)
  {
    CompletableFuture<Delivery> future = new CompletableFuture<>();
    outgoing.add(new Outgoing(message, future));
    return future;
  }

  @Override
  public void onLinkInit(Event event)
  {
    log.finest(event.toString());

    Target target = new Target();
    target.setAddress(linkAddress);
    senderLink.setTarget(target);
    senderLink.open();
  }

  @Override
  public void onLinkRemoteOpen(Event event)
  {
    log.finest(event.toString());

    parentSessionHandler.linkOpened(this);

    // messages queued from other threads are sent on the reactor's thread
    event.getReactor().schedule(SEND_PERIOD_MILLIS, this);
  }

  @Override
  public void onTimerTask(Event event)
  {
    if (senderLink.getLocalState() != EndpointState.ACTIVE)
    {
      return;
    }
    sendQueued();
    event.getReactor().schedule(SEND_PERIOD_MILLIS, this);
  }

  @Override
  public void onLinkFlow(Event event)
  {
    sendQueued();
  }

  @Override
  public void onDelivery(Event event)
  {
    log.finest(event.toString());

    final Delivery delivery = event.getDelivery();
    if (!delivery.remotelySettled())
    {
      return;
    }

    final CompletableFuture<Delivery> future = inProgress.remove(delivery);
    final DeliveryState state = delivery.getRemoteState();
    delivery.settle();
    if (future == null)
    {
      return;
    }
    if (state instanceof Accepted)
    {
      future.complete(delivery);
    }
    else
    {
      future.completeExceptionally(new IOException("Message not accepted by the broker: " + state));
    }
  }

  @Override
  public void onLinkRemoteClose(Event event)
  {
    log.finest(event.toString());

    if (senderLink.getLocalState() == EndpointState.ACTIVE)
    {
      parentSessionHandler.linkLost(senderLink.getRemoteCondition(), this);
    }
  }

  /**
   * Close the link, failing the messages not yet settled.
   */
  void close()
  {
    senderLink.close();

    final IOException closed = new IOException("AMQP sender link closed");
    for (Outgoing o; (o = outgoing.poll()) != null; )
    {
      o.future.completeExceptionally(closed);
    }
    inProgress.values().forEach(future -> future.completeExceptionally(closed));
    inProgress.clear();
  }

  private void sendQueued()
  {
    Outgoing o;
    while (senderLink.getLocalState() == EndpointState.ACTIVE && senderLink.getCredit() > 0 && (o = outgoing.poll()) != null)
    {
      final byte[] buffer = new byte[AmqpConstants.MAX_MESSAGE_SIZE];
      final int length;
      try
      {
        length = o.message.encode(buffer, 0, buffer.length);
      }
      catch (BufferOverflowException ex)
      {
        o.future.completeExceptionally(new IOException("Message larger than " + AmqpConstants.MAX_MESSAGE_SIZE + " bytes"));
        continue;
      }

      final Delivery delivery = senderLink.delivery(String.valueOf(nextTag++).getBytes(StandardCharsets.UTF_8));
      senderLink.send(buffer, 0, length);
      senderLink.advance();
      inProgress.put(delivery, o.future);
    }
  }

  private static final class Outgoing
  {
    Outgoing(Message message, CompletableFuture<Delivery> future)
    {
      this.message = message;
      this.future = future;
    }

    final Message message;
    final CompletableFuture<Delivery> future;
  }

  protected String linkAddress; // target address of the link
  protected final IAmqpSessionHandler parentSessionHandler;
  private final Sender senderLink;

  private final Queue<Outgoing> outgoing = new ConcurrentLinkedQueue<>(); // messages not yet sent
  private final Map<Delivery, CompletableFuture<Delivery>> inProgress = new HashMap<>(); // deliveries not yet settled
  private long nextTag;

  private static final int SEND_PERIOD_MILLIS = 10;
  private static final String CLIENT_VERSION = String.format("cloudLink (%s; %s; %s)",
    AmqpConstants.JAVA_RUNTIME, AmqpConstants.OPERATING_SYSTEM, AmqpConstants.PROCESSOR_ARCHITECTURE);

  protected static final Logger log = Logger.getLogger("cloudLink.transport.amqp.client");
}
