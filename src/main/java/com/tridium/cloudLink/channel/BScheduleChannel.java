package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.msg.ISendScheduleHandler;
import com.tridium.cloudLink.schedule.BCloudSchedulePolicy;
import com.tridium.cloudLink.schedule.BCloudSchedulePolicyContainer;
import com.tridium.cloudLink.schedule.BIFromCloudSchedulePolicy;
import com.tridium.cloudLink.schedule.BIToCloudSchedulePolicy;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This component represents the schedule channel
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "channelType",
    type = "BString",
    defaultValue = "BString.make(CLOUD_LINK_CHANNEL_SCHEDULE)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "policies",
    type = "BCloudSchedulePolicyContainer",
    defaultValue = "new BCloudSchedulePolicyContainer()",
    flags = 256
  )
})
public class BScheduleChannel extends BAbstractClientChannel
{
/*+ ------------BEGIN BAJA AUTO GENERATED CODE-------------- +*/
/*@ $com.tridium.cloudLink.channel.BScheduleChannel(1402524542)1.0$ @*/

  //region Property "channelType"

  /**
   * Slot for the {@code channelType} property.
   */
  @Generated
  public static final Property channelType = newProperty(1, BString.make("Schedule"), null);

  //endregion Property "channelType"

  //region Property "policies"

  /**
   * Slot for the {@code policies} property.
   * @see #getPolicies
   * @see #setPolicies
   */
  @Generated
  public static final Property policies = newProperty(256, new BCloudSchedulePolicyContainer(), null);

  /**
   * Get the {@code policies} property.
   * @see #policies
   */
  @Generated
  public BCloudSchedulePolicyContainer getPolicies() { return (BCloudSchedulePolicyContainer)get(policies); }

  /**
   * Set the {@code policies} property.
   * @see #policies
   */
  @Generated
  public void setPolicies(BCloudSchedulePolicyContainer v) { set(policies, v, null); }

  //endregion Property "policies"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BScheduleChannel.class);

  //endregion Type

/*+ ------------END BAJA AUTO GENERATED CODE-------------- +*/
/*@ $com.tridium.cloudLink.channel.BScheduleChannel(1402524542)1.0$ @*/

  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }

  /**
   * Supply the slot-sheet icon.
   */
  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("ScheduleChannel.icon"));
  }

  @Override
  protected void propagateStatus()
  {
    super.propagateStatus();
    BCloudSchedulePolicyContainer container = getPolicies();
    Arrays.asList(container.getChildren(BCloudSchedulePolicy.class)).
      forEach(BCloudSchedulePolicy::updateStatus);
  }

  /**
   * Send the schedule of the given policy. The returned future is completed
   * through the schedule message handler.
   */
  public CompletableFuture<Void> sendSchedule(BIToCloudSchedulePolicy policy)
  {
    CompletableFuture<Void> channelFuture = new CompletableFuture<>();
    Optional<String> errMsg = checkChannelConfig();

    if (errMsg.isPresent())
    {
      channelFuture.completeExceptionally(new IllegalStateException(errMsg.get()));
      return channelFuture;
    }

    try
    {
      BCloudConnectionService connectionService = getConnectionService().
        orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));

      BChannelConfig config = getChannelConfig();
      // Fail if the transport can't send messages
      BAbstractTransport transport = config.getTransport(ISendScheduleHandler.getOperationId());
      if (!transport.canSend())
        throw new IOException("Transport unable to send messages");

      // Locate the msg factory
      BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)connectionService.
        getMessageHandlerFactory(getPlatformType(), transport.getTransportType()).
        orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
      ISendScheduleHandler sendScheduleHandler = msgFactory.getMessageHandler(ISendScheduleHandler.class, config);

      // Add the schedule to the schedule handler.
      policy.getToCloudSchedule().ifPresent(sendScheduleHandler::add);
      IMessage message = sendScheduleHandler.toMessage(true);
      if (message == null)
      {
        sendScheduleHandler.getFuture(channelFuture, null);
      }
      else
      {
        // Enqueue the message
        MessageWrapper<IMessage> wrapper = new MessageWrapper<>(
          message,
          sendScheduleHandler.getFuture(channelFuture),
          transport.getMessageRetries());
        AccessController.doPrivileged((PrivilegedAction<Void>)() ->
        {
          config.enqueueMessage(ISendScheduleHandler.getOperationId(),
            wrapper);
          return null;
        });

        // Let transport know it can send
        transport.notifyPending();
      }
    }
    catch(Exception except)
    {
      log.log(Level.WARNING,
        String.format("Schedule export for policy %s failed: %s",
          policy.as(BComponent.class).getDisplayName(null),
          except.getMessage()),
        log.isLoggable(Level.FINE) ? except : null);
      channelFuture.completeExceptionally(except);
    }

    return channelFuture;
  }

  /**
   * Receive a schedule. Currently completes immediately without contacting the cloud.
   */
  public CompletableFuture<Void> receiveSchedule(BIFromCloudSchedulePolicy policy)
  {
    return CompletableFuture.completedFuture(null);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Impl
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Helper method to check channel configuration
   */
  private Optional<String> checkChannelConfig()
  {
    StringBuilder err = checkChannelConfigCommon(SEND_SCHEDULE_ERROR);

    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attribute
  ///////////////////////////////////////////////////////////////////////////

  private final static String SEND_SCHEDULE_ERROR = "Could not import/export schedules";

  private final static Logger log = Logger.getLogger("cloudLink.channel.schedule");
}
