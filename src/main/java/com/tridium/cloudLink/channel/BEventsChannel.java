package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.event.BCloudLinkEventRecipient;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.event.BEvent;
import javax.baja.event.BEventService;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;

/**
 * BEventsChannel
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "channelType",
  type = "BString",
  defaultValue = "BString.make(CLOUD_LINK_CHANNEL_EVENT)",
  flags = 1,
  override = true
)
public class BEventsChannel extends BAbstractClientChannel
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "channelType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code channelType} property.
   */
  @Generated
  public static final Property channelType = newProperty(1, BString.make("Event"),null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BEventsChannel.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Service types
   */
  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }

  @Override
  protected final void channelStarted()
  {
    if (getConnectionService().map(s -> s.isFatalFault()).orElse(true)) {
      return; 
    }

    // Add an event service if the station has none.
    if (!Sys.findService(BEventService.TYPE).isPresent()) {
      BServiceContainer services = (BServiceContainer)Sys.getService(BServiceContainer.TYPE);
      services.add("EventService", new BEventService());
    }
    ensureEventRecipient();
  }

  @Override
  protected void fwStopped()
  {
    super.fwStopped();
    if (Sys.getStation() != null && Sys.getStation().isRunning()) {
      // Only remove this channel's recipients while the station is available and running
      BEventService eventService = (BEventService)Sys.getService(BEventService.TYPE).as(BEventService.class);
      Arrays.stream(eventService.getChildren(BCloudLinkEventRecipient.class))
        .filter(recipient -> {
          try {
            return recipient.getEventChannel().get() == this;
          }
          catch (UnknownSchemeException | SyntaxException | UnresolvedException e) {
            log.info(() -> "Unable to resolve event channel for " + recipient.getName());
            return true; // Indicates the recipient with no event-channel gets removed
          }
        })
        .forEach(recipient -> eventService.remove(recipient.getPropertyInParent()));
    }
  }

  /*
  *******************************************************************************
  *** General methods
  *******************************************************************************
  */

  public boolean canSend()
  {
    Optional<String> errMsg = checkChannelConfig();
    BAbstractTransport transport = getChannelConfig()
        .getTransport(ISendEventHandler.getOperationId());
    if (!errMsg.isPresent() 
        && transport.isOperational()
        && this.isOperational())
    {
      if (transport instanceof BAbstractConnectedTransport)
      {
        return ((BAbstractConnectedTransport)transport).isConnected();
      }
      return true;
    }
    return false;
  }
  
  /**
   * Batch send a list of BEvents
   * @param events events to be sent
   * @return CompletableFuture with sendEvent result
   */
  public CompletableFuture<Boolean> sendBatchEvents(BEvent[] events)
  {
    final CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (!canSendEvent(future, transport))
    {
      return future;
    }
    ISendEventHandler eventHandler = getEventHandler(transport);
    for (BEvent event : events)
    {
      eventHandler.add(event);
    }
    return send(transport, eventHandler, future);
  }

  /**
   *  Emit BEvent to cloud
   * 
   * @param event to be sent
   * @return CompletableFuture with sendEvent result  
   */
  public CompletableFuture<Boolean> sendEvent(BEvent event) {
    final CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (!canSendEvent(future, transport)) return future;
    
    ISendEventHandler eventHandler = getEventHandler(transport);
    eventHandler.add(event);
    
    return send(transport, eventHandler, future);
  }

  /**
   * Emit BComponentEvent to cloud
   * 
   * @param componentEvent to be sent
   * @return CompletableFuture with sendEvent result  
   */
  public CompletableFuture<Boolean> sendComponentEvent(BComponentEvent componentEvent) {
    final CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (!canSendEvent(future, transport)) return future;
    
    ISendEventHandler eventHandler = getEventHandler(transport);
    eventHandler.add(componentEvent);
    
    return send(transport, eventHandler, future);
  }

  private boolean canSendEvent(CompletableFuture<Boolean> future, BAbstractTransport transport)
  {
    Optional<String> errMsg = checkChannelConfig();
    if (errMsg.isPresent())
    {
      future.completeExceptionally(new IllegalStateException(errMsg.get()));
      return false;
    }
    if (!transport.canSend())
    {
      future.complete(false);
      return false;
    }
    return true;
  }
  
  private ISendEventHandler getEventHandler(BAbstractTransport transport)
  {
    BAbstractCloudLinkHandlerFactory msgFactory = 
      getConnectionService()
        .map(s -> (BCloudConnectionService)s)
        .map(cs -> cs.getMessageHandlerFactory(getPlatformType(), transport.getTransportType()))
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    ISendEventHandler eventHandler =
      msgFactory.getMessageHandler(ISendEventHandler.class, getChannelConfig());
    
    return eventHandler;
  }
  
  private CompletableFuture<Boolean> send(BAbstractTransport transport, ISendEventHandler eventHandler, CompletableFuture<Boolean> future)
  {
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(eventHandler.toMessage(true), eventHandler.getFuture(future), transport.getMessageRetries());
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      getChannelConfig().enqueueMessage(ISendEventHandler.getOperationId(), wrapper);
      return null;
    });
    transport.notifyPending();
                      
    return future;
  }
  
  private Optional<String> checkChannelConfig() 
  {
    StringBuilder err = checkChannelConfigCommon(SEND_EVENT_ERROR);
    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  /**
   * If no event recipient/listener is installed on the cloud-link event-channel. Add one now.
   */
  private void ensureEventRecipient()
  {
    BEventService eventService = (BEventService)Sys.getService(BEventService.TYPE);
    if (eventService != null) {
      if (Arrays.stream(eventService.getChildren(BCloudLinkEventRecipient.class))
        .noneMatch(recipient -> {
          try {
            return recipient.getEventChannel().get() == this;
          }
          catch (UnresolvedException ex) {
            log.info(() -> "Unable to resolve event channel for " + recipient.getName());
            return false;
          }
        })) 
      {
        BCloudLinkEventRecipient recipient = new BCloudLinkEventRecipient();
        recipient.setEventChannel(this.getOrdInSession());
        eventService.add(lex.get("events.recipient.name") + '?', recipient);
      }
    }
    else {
      log.config("No Event Service found; cannot ensure CloudLinkEventRecipient installation.");
    }
  }
  
  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("EventsChannel.icon"));
  }

  /*
  *******************************************************************************
  *** Fields
  *******************************************************************************
  */ 

  private static final Logger log = Logger.getLogger("cloudLink.channel.event");
  
  private static final String SEND_EVENT_ERROR = "Could not send event";
}
