package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.alarm.AlarmCounter;
import com.tridium.cloudLink.alarm.BCloudLinkAlarmRecipient;
import com.tridium.cloudLink.msg.ISendAlarmHandler;
import com.tridium.cloudLink.msg.ISendBatchAlarmHandler;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmClassFolder;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmsChannel sends the alarms that its alarm recipient receives, and, when its channel config
 * counts alarms, the alarm counts every alarmCountPeriod.
 */
@NiagaraType
@NiagaraProperty(
  name = "channelType",
  type = "BString",
  defaultValue = "BString.make(CLOUD_LINK_CHANNEL_ALARM)",
  flags = 1,
  override = true
)
@NiagaraAction(name = "sendAlarmCounts", flags = 4)
public class BAlarmsChannel extends BAbstractClientChannel
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "channelType"

  /**
   * Slot for the {@code channelType} property.
   */
  @Generated
  public static final Property channelType = newProperty(1, BString.make("Alarm"), null);

  //endregion Property "channelType"

  //region Action "sendAlarmCounts"

  /**
   * Slot for the {@code sendAlarmCounts} action.
   * @see #sendAlarmCounts()
   */
  @Generated
  public static final Action sendAlarmCounts = newAction(4, null);

  /**
   * Invoke the {@code sendAlarmCounts} action.
   * @see #sendAlarmCounts
   */
  @Generated
  public void sendAlarmCounts() { invoke(sendAlarmCounts, null, null); }

  //endregion Action "sendAlarmCounts"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BAlarmsChannel.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }

  @Override
  protected final void channelStarted()
  {
    if (getConnectionService().map(s -> s.isFatalFault()).orElse(true))
    {
      return;
    }
    ensureAlarmRecipient();
    if (getChannelConfig() instanceof BICountingAlarmChannelConfig)
    {
      BICountingAlarmChannelConfig config = (BICountingAlarmChannelConfig)getChannelConfig();
      BAbsTime last = config.getLastAlarmCountTimestamp();
      scheduleAlarmCounts(last.isNull() ? BAbsTime.now() : last.add(config.getAlarmCountPeriod()));
    }
  }

  @Override
  protected void fwStopped()
  {
    super.fwStopped();
    alarmCountTicket.cancel();
    if (Sys.getStation() != null && Sys.getStation().isRunning())
    {
      // Only remove this channel's recipients while the station is available and running
      BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      Arrays.stream(alarmService.getChildren(BCloudLinkAlarmRecipient.class))
        .filter(recipient -> isMyRecipient(recipient, true))
        .forEach(recipient -> alarmService.remove(recipient.getPropertyInParent()));
    }
  }

  /*
  *******************************************************************************
  *** General methods
  *******************************************************************************
  */

  /**
   * True when the channel and the transport of its alarms are operational (and a connected
   * transport connected).
   */
  public boolean canSend()
  {
    Optional<String> errMsg = checkChannelConfig();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendAlarmHandler.getOperationId());
    if (!errMsg.isPresent() && transport != null && transport.isOperational() && isOperational())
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
   * Sends one alarm to the cloud.
   *
   * @param alarm the alarm to be sent
   * @return CompletableFuture with the send result
   */
  public CompletableFuture<Boolean> sendAlarm(BAlarmRecord alarm)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendAlarmHandler.getOperationId());
    if (!canSend(future, transport))
    {
      return future;
    }
    ISendAlarmHandler alarmHandler = getHandler(ISendAlarmHandler.class, transport);
    if (!alarmHandler.add(alarm))
    {
      future.complete(false);
      return future;
    }
    return send(ISendAlarmHandler.getOperationId(), transport, alarmHandler, true, future);
  }

  /**
   * Sends the alarms to the cloud, in as many messages as their size needs.
   *
   * @param alarms the alarms to be sent
   * @return a CompletableFuture with the send result of each message
   */
  public List<CompletableFuture<Boolean>> sendBatchAlarms(BAlarmRecord[] alarms)
  {
    List<CompletableFuture<Boolean>> rv = new ArrayList<>();
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendBatchAlarmHandler.getOperationId());
    if (!canSend(future, transport))
    {
      rv.add(future);
      return rv;
    }
    ISendBatchAlarmHandler alarmHandler = getHandler(ISendBatchAlarmHandler.class, transport);
    for (BAlarmRecord alarm : alarms)
    {
      if (alarmHandler.add(alarm) == 0 && alarmHandler.hasData())
      {
        // The message is full: send it and start the next one with this alarm
        rv.add(send(ISendBatchAlarmHandler.getOperationId(), transport, alarmHandler, false, new CompletableFuture<>()));
        alarmHandler = getHandler(ISendBatchAlarmHandler.class, transport);
        if (alarmHandler.add(alarm) == 0)
        {
          log.warning(() -> "Alarm too large to send: " + alarm.getUuid());
        }
      }
    }
    if (alarmHandler.hasData())
    {
      rv.add(send(ISendBatchAlarmHandler.getOperationId(), transport, alarmHandler, true, new CompletableFuture<>()));
    }
    return rv;
  }

  /**
   * Counts the station's alarms and sends the counts as an event, then schedules the next count
   * an alarmCountPeriod later.
   */
  public void doSendAlarmCounts()
  {
    if (!(getChannelConfig() instanceof BICountingAlarmChannelConfig))
    {
      return;
    }
    BICountingAlarmChannelConfig config = (BICountingAlarmChannelConfig)getChannelConfig();
    BAbsTime now = BAbsTime.now();
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (canSend(future, transport))
    {
      ISendEventHandler eventHandler = getHandler(ISendEventHandler.class, transport);
      eventHandler.add(alarmCounter.countAlarms());
      send(ISendEventHandler.getOperationId(), transport, eventHandler, true, future)
        .thenAccept(sent -> {
          if (Boolean.TRUE.equals(sent))
          {
            config.setLastAlarmCountTimestamp(now);
          }
        });
    }
    if (isRunning())
    {
      scheduleAlarmCounts(now.add(config.getAlarmCountPeriod()));
    }
  }

  /**
   * Schedules the next alarm count at that time; a zero alarmCountPeriod sends no counts.
   */
  private synchronized void scheduleAlarmCounts(BAbsTime time)
  {
    alarmCountTicket.cancel();
    if (((BICountingAlarmChannelConfig)getChannelConfig()).getAlarmCountPeriod().getMillis() > 0)
    {
      alarmCountTicket = Clock.schedule(this, time, sendAlarmCounts, null);
    }
  }

  private boolean canSend(CompletableFuture<Boolean> future, BAbstractTransport transport)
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

  private <T> T getHandler(Class<T> handlerClass, BAbstractTransport transport)
  {
    BAbstractCloudLinkHandlerFactory msgFactory =
      getConnectionService()
        .map(s -> (BCloudConnectionService)s)
        .map(cs -> cs.getMessageHandlerFactory(getPlatformType(), transport.getTransportType()))
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    return msgFactory.getMessageHandler(handlerClass, getChannelConfig());
  }

  private CompletableFuture<Boolean> send(String operationId, BAbstractTransport transport,
    ICloudLinkMessageHandler<Boolean> handler, boolean isFinal, CompletableFuture<Boolean> future)
  {
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(handler.toMessage(isFinal), handler.getFuture(future), transport.getMessageRetries());
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      getChannelConfig().enqueueMessage(operationId, wrapper);
      return null;
    });
    transport.notifyPending();
    return future;
  }

  private Optional<String> checkChannelConfig()
  {
    StringBuilder err = checkChannelConfigCommon(SEND_ALARM_ERROR);
    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  /**
   * True when the recipient sends through this channel; an unresolved channel gives orphaned.
   */
  private boolean isMyRecipient(BCloudLinkAlarmRecipient recipient, boolean orphaned)
  {
    try
    {
      return recipient.getAlarmChannel().get() == this;
    }
    catch (UnknownSchemeException | SyntaxException | UnresolvedException e)
    {
      log.info(() -> "Unable to resolve alarm channel for " + recipient.getName());
      return orphaned;
    }
  }

  /**
   * If no alarm recipient of this channel is installed under the alarm service, add one now and
   * link it to the service's alarm classes.
   */
  private void ensureAlarmRecipient()
  {
    BAlarmService alarmService = (BAlarmService)Sys.findService(BAlarmService.TYPE).orElse(null);
    if (alarmService == null)
    {
      log.config("No Alarm Service found; cannot ensure CloudLinkAlarmRecipient installation.");
      return;
    }
    if (Arrays.stream(alarmService.getChildren(BCloudLinkAlarmRecipient.class)).noneMatch(r -> isMyRecipient(r, false)))
    {
      BCloudLinkAlarmRecipient recipient = new BCloudLinkAlarmRecipient();
      recipient.setAlarmChannel(getOrdInSession());
      alarmService.add(lex.get("alarms.recipient.name") + '?', recipient);
      linkAlarmClasses(alarmService, recipient);
    }
  }

  private static void linkAlarmClasses(BComponent parent, BCloudLinkAlarmRecipient recipient)
  {
    for (BComponent child : parent.getChildComponents())
    {
      if (child instanceof BAlarmClass)
      {
        recipient.linkTo(child, BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
      }
      else if (child instanceof BAlarmClassFolder)
      {
        linkAlarmClasses(child, recipient);
      }
    }
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("AlarmsChannel.icon"));
  }

  /*
  *******************************************************************************
  *** Fields
  *******************************************************************************
  */

  private static final Logger log = Logger.getLogger("cloudLink.channel.alarm");

  private static final String SEND_ALARM_ERROR = "Could not send alarm";

  private final AlarmCounter alarmCounter = new AlarmCounter();
  private Clock.Ticket alarmCountTicket = Clock.expiredTicket;
}
