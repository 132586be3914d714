package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMessagingChannel
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "channelType",
  type = "BString",
  defaultValue = "BString.make(CloudLinkConstants.CLOUD_LINK_CHANNEL_MESSAGING)",
  flags = 1,
  override = true
)
public class BMessagingChannel extends BAbstractClientChannel
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "channelType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code channelType} property.
   */
  @Generated
  public static final Property channelType = newProperty(1, BString.make("Messaging"),null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BMessagingChannel.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }

  /**
   * Sends a message and waits for the response up to the transport's default message timeout.
   * 
   * @param transportType transport to send on
   * @param message message to send
   * 
   * @return response, or null if sending failed
   */
  public IMessageResponse send(String transportType, IMessage message) {
    IMessageResponse rv = null;
    try {
      BAbstractTransport transport = getChannelConfig()
          .getTransport(transportType);
      rv = sendAsync(transportType, message)
          .get(transport.getDefaultMessageTimeout().getMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      log.log(Level.INFO, "error sending message:" + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
    }
    return rv;
  }

  /**
   * Asynchronously sends a message. 
   * 
   * This API returns a CompletableFuture, which can be used to process the response & any fault processing.
   * 
   * @param transportType transport to send on
   * @param message message to send
   * @throws IllegalStateException if the channel configuration is invalid.
   */
  public CompletableFuture<IMessageResponse> sendAsync(String transportType, IMessage message)
  {
    Optional<String> errMsg = checkChannelConfig();
    if (errMsg.isPresent())
    {
      throw new IllegalStateException(errMsg.get());
    }
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig()
        .getTransport(transportType);
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message, future, transport.getMessageRetries());
    getChannelConfig().enqueueMessage(transportType, wrapper);
    transport.notifyPending();
    return future;
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("MessagingChannel.icon"));
  }
  
  private Optional<String> checkChannelConfig() 
  {
    StringBuilder err = checkChannelConfigCommon(SEND_MESSAGE_ERROR);
    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  private static final Logger log = Logger.getLogger("cloudLink.channel.messaging");

  private static final String SEND_MESSAGE_ERROR = "Could not send message";
}
