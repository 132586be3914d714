package com.tridium.cloudLink.alarm;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BAlarmsChannel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmClassFolder;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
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
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * CloudLinkAlarmRecipient sends the alarms below using the BAlarmsChannel associated.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "cloudConnectionService",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    flags = 7,
    facets = {@Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:Component\")")}
  ),
  @NiagaraProperty(name = "alarmChannel",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    facets = {@Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:Component\")")}
  ),
  @NiagaraProperty(name = "enableBatchAlarms",
    type = "boolean",
    defaultValue = "true",
    facets = {
      @Facet(name = "BFacets.TRUE_TEXT", value = "\"%lexicon(cloudLink:alarms.batch.enabled)%\""),
      @Facet(name = "BFacets.FALSE_TEXT", value = "\"%lexicon(cloudLink:alarms.batch.disabled)%\"")}
  ),
  @NiagaraProperty(name = "alarmBatchDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.make(30000)"
  ),
  @NiagaraProperty(name = "alarmBatchSize",
    type = "int",
    defaultValue = "100",
    facets = {
      @Facet(name = "BFacets.MIN", value = "2"),
      @Facet(name = "BFacets.MAX", value = "512")
    }
  ),
  @NiagaraProperty(name = "sendFailWarnInterval",
    type = "BRelTime",
    defaultValue = "BRelTime.makeHours(1)",
    flags = 5
  ),
  @NiagaraProperty(name = "lastSentToCloud",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = 257
  )
})
@NiagaraAction(name = "sendBatchAlarms", flags = 4)
public class BCloudLinkAlarmRecipient
  extends BAlarmRecipient
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the {@code cloudConnectionService} property.
   * @see #getCloudConnectionService
   * @see #setCloudConnectionService
   */
  @Generated
  public static final Property cloudConnectionService = newProperty(7, BOrd.NULL, BFacets.make(BFacets.TARGET_TYPE, BString.make("baja:Component")));

  /**
   * Get the {@code cloudConnectionService} property.
   * @see #cloudConnectionService
   */
  @Generated
  public BOrd getCloudConnectionService() { return (BOrd)get(cloudConnectionService); }

  /**
   * Set the {@code cloudConnectionService} property.
   * @see #cloudConnectionService
   */
  @Generated
  public void setCloudConnectionService(BOrd v) { set(cloudConnectionService, v, null); }

  //region Property "alarmChannel"

  /**
   * Slot for the {@code alarmChannel} property.
   * @see #getAlarmChannel
   * @see #setAlarmChannel
   */
  @Generated
  public static final Property alarmChannel = newProperty(0, BOrd.NULL, BFacets.make(BFacets.TARGET_TYPE, BString.make("baja:Component")));

  /**
   * Get the {@code alarmChannel} property.
   * @see #alarmChannel
   */
  @Generated
  public BOrd getAlarmChannel() { return (BOrd)get(alarmChannel); }

  /**
   * Set the {@code alarmChannel} property.
   * @see #alarmChannel
   */
  @Generated
  public void setAlarmChannel(BOrd v) { set(alarmChannel, v, null); }

  //endregion Property "alarmChannel"

  //region Property "enableBatchAlarms"

  /**
   * Slot for the {@code enableBatchAlarms} property.
   * @see #getEnableBatchAlarms
   * @see #setEnableBatchAlarms
   */
  @Generated
  public static final Property enableBatchAlarms = newProperty(0, true, BFacets.make(BFacets.make(BFacets.TRUE_TEXT, "%lexicon(cloudLink:alarms.batch.enabled)%"), BFacets.make(BFacets.FALSE_TEXT, "%lexicon(cloudLink:alarms.batch.disabled)%")));

  /**
   * Get the {@code enableBatchAlarms} property.
   * @see #enableBatchAlarms
   */
  @Generated
  public boolean getEnableBatchAlarms() { return getBoolean(enableBatchAlarms); }

  /**
   * Set the {@code enableBatchAlarms} property.
   * @see #enableBatchAlarms
   */
  @Generated
  public void setEnableBatchAlarms(boolean v) { setBoolean(enableBatchAlarms, v, null); }

  //endregion Property "enableBatchAlarms"

  //region Property "alarmBatchDelay"

  /**
   * Slot for the {@code alarmBatchDelay} property.
   * @see #getAlarmBatchDelay
   * @see #setAlarmBatchDelay
   */
  @Generated
  public static final Property alarmBatchDelay = newProperty(0, BRelTime.make(30000L), null);

  /**
   * Get the {@code alarmBatchDelay} property.
   * @see #alarmBatchDelay
   */
  @Generated
  public BRelTime getAlarmBatchDelay() { return (BRelTime)get(alarmBatchDelay); }

  /**
   * Set the {@code alarmBatchDelay} property.
   * @see #alarmBatchDelay
   */
  @Generated
  public void setAlarmBatchDelay(BRelTime v) { set(alarmBatchDelay, v, null); }

  //endregion Property "alarmBatchDelay"

  //region Property "alarmBatchSize"

  /**
   * Slot for the {@code alarmBatchSize} property.
   * @see #getAlarmBatchSize
   * @see #setAlarmBatchSize
   */
  @Generated
  public static final Property alarmBatchSize = newProperty(0, 100, BFacets.make(BFacets.make(BFacets.MIN, 2), BFacets.make(BFacets.MAX, 512)));

  /**
   * Get the {@code alarmBatchSize} property.
   * @see #alarmBatchSize
   */
  @Generated
  public int getAlarmBatchSize() { return getInt(alarmBatchSize); }

  /**
   * Set the {@code alarmBatchSize} property.
   * @see #alarmBatchSize
   */
  @Generated
  public void setAlarmBatchSize(int v) { setInt(alarmBatchSize, v, null); }

  //endregion Property "alarmBatchSize"

  //region Property "sendFailWarnInterval"

  /**
   * Slot for the {@code sendFailWarnInterval} property.
   * @see #getSendFailWarnInterval
   * @see #setSendFailWarnInterval
   */
  @Generated
  public static final Property sendFailWarnInterval = newProperty(5, BRelTime.makeHours(1), null);

  /**
   * Get the {@code sendFailWarnInterval} property.
   * @see #sendFailWarnInterval
   */
  @Generated
  public BRelTime getSendFailWarnInterval() { return (BRelTime)get(sendFailWarnInterval); }

  /**
   * Set the {@code sendFailWarnInterval} property.
   * @see #sendFailWarnInterval
   */
  @Generated
  public void setSendFailWarnInterval(BRelTime v) { set(sendFailWarnInterval, v, null); }

  //endregion Property "sendFailWarnInterval"

  //region Property "lastSentToCloud"

  /**
   * Slot for the {@code lastSentToCloud} property.
   * @see #getLastSentToCloud
   * @see #setLastSentToCloud
   */
  @Generated
  public static final Property lastSentToCloud = newProperty(257, BAbsTime.NULL, null);

  /**
   * Get the {@code lastSentToCloud} property.
   * @see #lastSentToCloud
   */
  @Generated
  public BAbsTime getLastSentToCloud() { return (BAbsTime)get(lastSentToCloud); }

  /**
   * Set the {@code lastSentToCloud} property.
   * @see #lastSentToCloud
   */
  @Generated
  public void setLastSentToCloud(BAbsTime v) { set(lastSentToCloud, v, null); }

  //endregion Property "lastSentToCloud"

  //region Action "sendBatchAlarms"

  /**
   * Slot for the {@code sendBatchAlarms} action.
   * @see #sendBatchAlarms()
   */
  @Generated
  public static final Action sendBatchAlarms = newAction(4, null);

  /**
   * Invoke the {@code sendBatchAlarms} action.
   * @see #sendBatchAlarms
   */
  @Generated
  public void sendBatchAlarms() { invoke(sendBatchAlarms, null, null); }

  //endregion Action "sendBatchAlarms"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudLinkAlarmRecipient.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void started()
  {
    if (!resolveChannel() && (!getAlarmChannel().equivalent(BOrd.NULL) || !getCloudConnectionService().equivalent(BOrd.NULL)))
    {
      cleanupSelf();
    }
    if (alarmChannelInstance == null || alarmChannelInstance.getConnectionService().map(BAbstractService::isFatalFault).orElse(true))
    {
      log.severe("The Cloud Connection Service is missing or is in fatal fault. Check the host license.");
    }
	if (getLastSentToCloud() == BAbsTime.NULL)
    {
      setLastSentToCloud(BAbsTime.now());
    }
    if (getEnableBatchAlarms())
    {
      pendingAlarms = new BAlarmRecord[getAlarmBatchSize()];
    }
  }


  /**
   * When the {@code [enableBatchAlarms]} property changes, initialize the pending alarm queue.
   */
  @Override
  public void changed(Property prop, Context context)
  {
    if (!isRunning())
    {
      return;
    }
    if (alarmChannel.equals(prop))
    {
      alarmChannelInstance = null;
      resolveChannel();
    }
    if (enableBatchAlarms.equals(prop))
    {
      alarmBatchLock.lock();
      try
      {
        if (getEnableBatchAlarms())
        {
          pendingAlarms = new BAlarmRecord[ getAlarmBatchSize() ];
          pendingAlarmCount = 0;
        }
        else if (pendingAlarmCount > 0)
        {
          doSendBatchAlarms();
          pendingAlarms = null;
        }
      }
      finally
      {
        alarmBatchLock.unlock();
      }
    }
    else if (alarmBatchSize.equals(prop))
    {
      if (pendingAlarmCount >= getAlarmBatchSize())
      {
        doSendBatchAlarms();
      }
      BAlarmRecord[] tmpAlarms = new BAlarmRecord[ getAlarmBatchSize() ];

      alarmBatchLock.lock();
      try
      {
        if (pendingAlarms != null)
        {
          System.arraycopy(pendingAlarms, 0, tmpAlarms, 0, pendingAlarmCount);
        }
        pendingAlarms = tmpAlarms;
      }
      finally
      {
        alarmBatchLock.unlock();
      }
    }
  }

  /**
   * Allowable parents are the BAlarmService and alarm class folders.
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BAlarmService || parent instanceof BAlarmClassFolder;
  }

  /**
   * Resolves the channel as configured, or by looking up the alarm channel of a configured cloudConnectionService
   */
  protected boolean resolveChannel()
  {
    BOrd channelOrd = getAlarmChannel();
    if (channelOrd.equivalent(BOrd.NULL))
    {
      try
      {
        BOrd ord = getCloudConnectionService();
        if (ord.equivalent(BOrd.NULL))
        {
          return false;
        }
        alarmChannelInstance = (BAlarmsChannel) ((BCloudConnectionService) ord.resolve().get()).getChannel("Alarm");
        if (alarmChannelInstance == null)
        {
          log.warning("Unable to find alarm channel in cloudConnectionService for alarm recipient");
          return false;
        }
        setAlarmChannel(alarmChannelInstance.getOrdInSession());
        return true;
      } catch (UnknownSchemeException | SyntaxException | UnresolvedException | ClassCastException ex)
      {
        log.warning("Unable to resolve cloudConnectionService for alarm recipient.");
        return false;
      }
    }
    else
    {
      try
      {
        BObject target = channelOrd.resolve().get();
        if (!(target instanceof BAlarmsChannel))
        {
          return false;
        }
        alarmChannelInstance = (BAlarmsChannel)target;
      } catch (UnknownSchemeException | SyntaxException | UnresolvedException e)
      {
        log.warning("Unable to resolve alarm channel for alarm recipient.");
        return false;
      }
      return true;
    }
  }

  @Override
  public void handleAlarm(BAlarmRecord alarm)
  {
    if (alarmChannelInstance==null)
    {
      resolveChannel();
    }
    if (alarmChannelInstance==null)
    {
      log.warning(() -> String.format("No alarms channel configured for Cloud Link Alarm Recipient %s.", getDisplayName(null)));
      clearPendingAlarms();
      alarmSendFailLogFlag.set(true);
    }
    else if (!alarmChannelInstance.canSend())
    {
      if (alarmSendFailLogFlag.compareAndSet(false, true))
      {
        log.warning("Cannot send alarms while the channel transport is disconnected.");
      }
      clearPendingAlarms();
    }
    else if (getEnableBatchAlarms())
    {
      alarmBatchLock.lock();
      try
      {
        if (alarmSendTicket == null)
        {
          alarmSendTicket = Clock.schedule(this, getAlarmBatchDelay(), sendBatchAlarms, null);
        }
        pendingAlarms[pendingAlarmCount++] = alarm;

        if (pendingAlarmCount >= getAlarmBatchSize())
        {
          doSendBatchAlarms();
        }
      }
      finally
      {
        alarmBatchLock.unlock();
      }
    }
    else
    {
      BAbsTime updateTime = alarm.getLastUpdate();
      alarmChannelInstance.sendAlarm(alarm).whenComplete((result, err) -> {
        if (Boolean.TRUE.equals(result) && getLastSentToCloud().isBefore(updateTime))
        {
          setLastSentToCloud(updateTime);
        }
      });
    }
  }

  /**
   * Clears the current alarm batch
   */
  private void clearPendingAlarms()
  {
    if (alarmSendTicket != null)
    {
      alarmSendTicket.cancel();
      alarmSendTicket = null;
    }
    alarmBatchLock.lock();
    try
    {
      for (int lcv = 0; lcv < pendingAlarmCount; lcv++)
      {
        pendingAlarms[lcv] = null;
      }
      pendingAlarmCount = 0;
    }
    finally
    {
      alarmBatchLock.unlock();
    }
  }

  /**
   * Send alarms by invoking the alarms channel sendBatch method.
   */
  public void doSendBatchAlarms()
  {
    if (alarmChannelInstance == null)
    {
      resolveChannel();
    }
    if (alarmChannelInstance == null || !alarmChannelInstance.canSend())
    {
      log.warning("Cannot send alarms while the channel transport is disconnected.");
      clearPendingAlarms();
      return;
    }
    else if (pendingAlarmCount == 0)
    {
      log.info("doSendBatchAlarms invoked, but pending alarm queue is empty.");
      return;
    }

    BAlarmRecord[] alarms;

    alarmBatchLock.lock();
    try
    {
      if (pendingAlarmCount == 0)
      {
        log.info("doSendBatchAlarms invoked, but pending alarm queue is empty.");
        return;
      }
      alarms = new BAlarmRecord[pendingAlarmCount];
      System.arraycopy(pendingAlarms, 0, alarms, 0, pendingAlarmCount);
      clearPendingAlarms();
    }
    finally
    {
     alarmBatchLock.unlock();
    }

    BAbsTime lat = alarms[alarms.length-1].getLastUpdate();
    for (int lcv = alarms.length-2; lcv >= 0; lcv--)
    {
      if (alarms[lcv].getLastUpdate().isAfter(lat))
      {
        lat = alarms[lcv].getLastUpdate();
      }
    }
    final BAbsTime lastAlarmTime = lat;

    CompletableFuture.allOf(alarmChannelInstance.sendBatchAlarms(alarms).toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY))
      .whenComplete((result, err) -> {
      if (err == null && getLastSentToCloud().isBefore(lastAlarmTime))
      {
        setLastSentToCloud(lastAlarmTime);
      }
    });
  }

  /**
   * Remove self from parent.
   */
  private void cleanupSelf()
  {
    BComplex parent = getParent();
    if (parent instanceof BComponent)
    {
      log.info("cleaning up orphaned recipient.");
      ((BComponent)parent).remove(getPropertyInParent());
    }
  }

  /**
   * Adds status for debugging.
   *
   * @param out spy writer
   */
  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    out.startProps("BCloudLinkAlarmRecipient");
    out.prop("alarmsChannel", this.alarmChannelInstance);
    out.prop("pendingAlarmCount", this.pendingAlarmCount);
    out.prop("alarmSendTicket", this.alarmSendTicket);
    out.prop("alarmSendFailLogFlag", this.alarmSendFailLogFlag);
    out.endProps();
  }

  public BIcon getIcon()
  {
    return icon;
  }

  private final static BIcon icon = BIcon.make(BIcon.std("alarm.png"), BIcon.std("badges/alarm.png"));
  private final static Logger log = Logger.getLogger("cloudLink.channel.alarm");
  private static final ReentrantLock alarmBatchLock = new ReentrantLock();

  private BAlarmsChannel alarmChannelInstance;
  private BCloudConnectionService connectionService;
  private Clock.Ticket alarmSendTicket;
  private volatile int pendingAlarmCount;
  private BAlarmRecord[] pendingAlarms;
  private AtomicBoolean alarmSendFailLogFlag = new AtomicBoolean(false);

}
