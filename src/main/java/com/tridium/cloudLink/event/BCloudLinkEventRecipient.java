package com.tridium.cloudLink.event;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BEventsChannel;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.baja.event.BEvent;
import javax.baja.event.BEventRecipient;
import javax.baja.naming.BOrd;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BCloudLinkEventRecipient forwards received events to the cloud through
 * the events channel, either one at a time or collected into batches.
 *
 * @see com.tridium.cloudLink.channel.BEventsChannel
 */
@NiagaraType
@NiagaraProperty(
  name = "cloudConnectionService",
  type = "BOrd",
  defaultValue = "BOrd.NULL",
  facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:Component\")"),
  flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
)
@NiagaraProperty(
  name = "eventChannel",
  type = "BOrd",
  defaultValue = "BOrd.NULL",
  facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:Component\")")
)
@NiagaraProperty(
  name = "enableBatchEvents",
  type = "boolean",
  defaultValue = "true",
  facets = {
    @Facet(name = "BFacets.TRUE_TEXT", value = "\"%lexicon(cloudLink:events.batch.enabled)%\""),
    @Facet(name = "BFacets.FALSE_TEXT", value = "\"%lexicon(cloudLink:events.batch.disabled)%\"")
  }
)
@NiagaraProperty(
  name = "eventBatchDelay",
  type = "BRelTime",
  defaultValue = "BRelTime.make(30000)"
)
@NiagaraProperty(
  name = "eventBatchSize",
  type = "int",
  defaultValue = "100",
  facets = {
    @Facet(name = "BFacets.MIN", value = "2"),
    @Facet(name = "BFacets.MAX", value = "512")
  }
)
@NiagaraProperty(
  name = "sendFailWarnInterval",
  type = "BRelTime",
  defaultValue = "BRelTime.makeHours(1)",
  flags = Flags.READONLY | Flags.HIDDEN
)
@NiagaraProperty(
  name = "lastSentToCloud",
  type = "BAbsTime",
  defaultValue = "BAbsTime.NULL",
  flags = Flags.OPERATOR | Flags.READONLY
)
@NiagaraAction(
  name = "sendBatchEvents",
  flags = Flags.HIDDEN
)
public class BCloudLinkEventRecipient
  extends BEventRecipient
{
  @Generated
  public static final Property cloudConnectionService = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BOrd.NULL,
    BFacets.make("targetType", BString.make("baja:Component")));

  @Generated
  public BOrd getCloudConnectionService() { return (BOrd)get(cloudConnectionService); }

  @Generated
  public void setCloudConnectionService(BOrd v) { set(cloudConnectionService, v, null); }

  @Generated
  public static final Property eventChannel = newProperty(0, BOrd.NULL,
    BFacets.make("targetType", BString.make("baja:Component")));

  @Generated
  public BOrd getEventChannel() { return (BOrd)get(eventChannel); }

  @Generated
  public void setEventChannel(BOrd v) { set(eventChannel, v, null); }

  @Generated
  public static final Property enableBatchEvents = newProperty(0, true,
    BFacets.make(BFacets.make("trueText", "%lexicon(cloudLink:events.batch.enabled)%"),
      BFacets.make("falseText", "%lexicon(cloudLink:events.batch.disabled)%")));

  @Generated
  public boolean getEnableBatchEvents() { return getBoolean(enableBatchEvents); }

  @Generated
  public void setEnableBatchEvents(boolean v) { setBoolean(enableBatchEvents, v, null); }

  @Generated
  public static final Property eventBatchDelay = newProperty(0, BRelTime.make(30000L), null);

  @Generated
  public BRelTime getEventBatchDelay() { return (BRelTime)get(eventBatchDelay); }

  @Generated
  public void setEventBatchDelay(BRelTime v) { set(eventBatchDelay, v, null); }

  @Generated
  public static final Property eventBatchSize = newProperty(0, 100,
    BFacets.make(BFacets.make("min", 2), BFacets.make("max", 512)));

  @Generated
  public int getEventBatchSize() { return getInt(eventBatchSize); }

  @Generated
  public void setEventBatchSize(int v) { setInt(eventBatchSize, v, null); }

  @Generated
  public static final Property sendFailWarnInterval = newProperty(Flags.READONLY | Flags.HIDDEN, BRelTime.makeHours(1), null);

  @Generated
  public BRelTime getSendFailWarnInterval() { return (BRelTime)get(sendFailWarnInterval); }

  @Generated
  public void setSendFailWarnInterval(BRelTime v) { set(sendFailWarnInterval, v, null); }

  @Generated
  public static final Property lastSentToCloud = newProperty(Flags.OPERATOR | Flags.READONLY, BAbsTime.NULL, null);

  @Generated
  public BAbsTime getLastSentToCloud() { return (BAbsTime)get(lastSentToCloud); }

  @Generated
  public void setLastSentToCloud(BAbsTime v) { set(lastSentToCloud, v, null); }

  @Generated
  public static final Action sendBatchEvents = newAction(Flags.HIDDEN, null);

  @Generated
  public void sendBatchEvents() { invoke(sendBatchEvents, null, null); }

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BCloudLinkEventRecipient.class);

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private BCloudConnectionService connectionService;
  private BEventsChannel eventsChannelInstance;
  private volatile int pendingEventCount;
  private BEvent[] pendingEvents;
  private Clock.Ticket eventSendTicket;

  /////////////////////////////////////////////////////////////////
  // Component
  /////////////////////////////////////////////////////////////////

  @Override
  public void started()
  {
    if (!resolveChannel() &&
        getEventChannel() != BOrd.NULL)
    {
      cleanupSelf();
    }

    if (eventsChannelInstance == null ||
        eventsChannelInstance.getConnectionService().map(BAbstractService::isFatalFault).orElse(true))
    {
      log.severe("The Cloud Connection Service is missing or is in fatal fault. Check the host license.");
    }

    if (getLastSentToCloud() == BAbsTime.NULL)
    {
      setLastSentToCloud(BAbsTime.now());
    }

    if (getEnableBatchEvents())
    {
      pendingEvents = new BEvent[getEventBatchSize()];
    }
  }

  @Override
  public void changed(Property prop, Context context)
  {
    if (!isRunning())
    {
      return;
    }

    if (eventChannel.equals(prop))
    {
      resolveChannel();
    }

    if (enableBatchEvents.equals(prop))
    {
      eventBatchLock.lock();
      try
      {
        if (getEnableBatchEvents())
        {
          pendingEvents = new BEvent[getEventBatchSize()];
          pendingEventCount = 0;
        }
        else if (pendingEventCount > 0)
        {
          doSendBatchEvents();
          pendingEvents = null;
        }
      }
      finally
      {
        eventBatchLock.unlock();
      }
    }
    else if (eventBatchSize.equals(prop) && pendingEvents != null)
    {
      if (pendingEventCount >= getEventBatchSize())
      {
        doSendBatchEvents();
      }

      BEvent[] tmpEvents = new BEvent[getEventBatchSize()];
      eventBatchLock.lock();
      try
      {
        System.arraycopy(pendingEvents, 0, tmpEvents, 0, pendingEventCount);
        pendingEvents = tmpEvents;
      }
      finally
      {
        eventBatchLock.unlock();
      }
    }
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  /////////////////////////////////////////////////////////////////
  // Recipient
  /////////////////////////////////////////////////////////////////

  /**
   * This method is called when a new {@link BEvent EVENT} is received.
   */
  @Override
  public void eventReceived(BEvent event)
  {
    // channel instance may have failed to start - try again
    if (eventsChannelInstance == null)
    {
      resolveChannel();
    }

    if (eventsChannelInstance == null)
    {
      log.warning(() -> String.format("No event channel configured for Cloud Link Event Recipient %s.", getDisplayName(null)));
      clearPendingEvents();
      eventSendFailLogFlag.set(true);
      return;
    }
    else if (!eventsChannelInstance.canSend())
    {
      if (eventSendFailLogFlag.compareAndSet(false, true))
      {
        log.warning("Cannot send event since the event channel is not operational");
      }
      clearPendingEvents();
      return;
    }

    if (getEnableBatchEvents())
    {
      eventBatchLock.lock();
      try
      {
        if (eventSendTicket == null)
        {
          eventSendTicket = Clock.schedule(this, getEventBatchDelay(), sendBatchEvents, null);
        }

        pendingEvents[pendingEventCount++] = event;
        if (pendingEventCount >= getEventBatchSize())
        {
          doSendBatchEvents();
        }
      }
      finally
      {
        eventBatchLock.unlock();
      }
    }
    else
    {
      eventsChannelInstance.sendEvent(event);
    }
  }

  /////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////

  protected boolean resolveChannel()
  {
    BOrd channelOrd = getEventChannel();
    if (channelOrd.equivalent(BOrd.NULL))
    {
      try
      {
        BOrd serviceOrd = getCloudConnectionService();
        if (serviceOrd.equivalent(BOrd.NULL))
        {
          return false;
        }
        eventsChannelInstance = (BEventsChannel) ((BCloudConnectionService) serviceOrd.resolve().get()).getChannel("Event");
        if (eventsChannelInstance == null)
        {
          log.warning("Unable to find event channel in cloudConnectionService for event recipient");
          return false;
        }
        setEventChannel(eventsChannelInstance.getOrdInSession());
        return true;
      }
      catch(UnknownSchemeException | SyntaxException | UnresolvedException |
            ClassCastException e)
      {
        log.warning("Unable to resolve cloudConnectionService for event recipient.");
        return false;
      }
    }
    else
    {
      try
      {
        BObject target = channelOrd.resolve().get();
        if (!(target instanceof BEventsChannel))
        {
          return false;
        }
        eventsChannelInstance = (BEventsChannel)target;
        return true;
      }
      catch(UnknownSchemeException | SyntaxException | UnresolvedException e)
      {
        log.warning("Unable to resolve event channel for event recipient.");
        return false;
      }
    }
  }

  private void clearPendingEvents()
  {
    if (eventSendTicket != null)
    {
      eventSendTicket.cancel();
      eventSendTicket = null;
    }

    eventBatchLock.lock();
    try
    {
      for (int lcv = 0; lcv < pendingEventCount; lcv++)
      {
        pendingEvents[lcv] = null;
      }
      pendingEventCount = 0;
    }
    finally
    {
      eventBatchLock.unlock();
    }
  }

  public void doSendBatchEvents()
  {
    // Channel instance may have failed to start - try again
    if (eventsChannelInstance == null || connectionService == null)
    {
      resolveChannel();
    }

    if(eventsChannelInstance == null || !eventsChannelInstance.canSend())
    {
      log.warning(() -> String.format("Events channel is not operational for Cloud Link Event Recipient %s.", getDisplayName(null)));
      clearPendingEvents();
      return;
    }

    if (pendingEventCount == 0)
    {
      log.info("doSendBatchEvents invoked, but pending event queue is empty");
      return;
    }
    BEvent[] events;

    eventBatchLock.lock();
    try
    {
      if (pendingEventCount == 0)
      {
        log.info("doSendBatchEvents invoked, but pending event queue is empty.");
        return;
      }
      events = new BEvent[pendingEventCount];
      System.arraycopy(pendingEvents, 0, events, 0, pendingEventCount);
      clearPendingEvents();
    }
    finally
    {
      eventBatchLock.unlock();
    }

    eventsChannelInstance.sendBatchEvents(events);
  }

  private void cleanupSelf()
  {
    BComplex parent = getParent();
    if(parent instanceof BComponent)
    {
      log.info("cleaning up orphaned recipient.");
      ((BComponent)parent).remove(getPropertyInParent());
    }
  }

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    out.startProps("BCloudLinkEventRecipient");
    {
      out.prop("eventsChannel", eventsChannelInstance);
      out.prop("pendingEventCount", pendingEventCount);
      out.prop("eventSendTicket", eventSendTicket);
      out.prop("eventSendFailLogFlag", eventSendFailLogFlag);
    }
    out.endProps();
  }

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////
  private AtomicBoolean eventSendFailLogFlag = new AtomicBoolean(false);
  private static final ReentrantLock eventBatchLock = new ReentrantLock();
  private static final BIcon icon = BIcon.make(BIcon.make("module://event/icons/eventService.png"), BIcon.make("module://event/icons/eventBadge.png"));
  private static final Logger log = Logger.getLogger("cloudLink.channel.event");
  @SuppressWarnings("unused")
  private static final Lexicon lexicon = Lexicon.make(BCloudLinkEventRecipient.class);
}
