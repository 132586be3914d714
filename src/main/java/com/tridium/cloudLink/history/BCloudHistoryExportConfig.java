package com.tridium.cloudLink.history;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.objectIdentity.IIdentityManagementCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.category.BCategoryMask;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryId;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Cloud History Export policy.
 *
 */

@NiagaraType(
)

@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "historyIds",
      type = "BVector",
      defaultValue = "new BVector()",
      flags = 1
    ),
    @NiagaraProperty(
      name = "alarmOnFailure",
      type = "boolean",
      defaultValue = "true"
    ),
    @NiagaraProperty(
      name = "alarmSourceInfo",
      type = "BAlarmSourceInfo",
      defaultValue = "initAlarmSourceInfo()"
    ),
    @NiagaraProperty(
      name = "initialRetryInterval",
      type = "int",
      defaultValue = "1",
      facets = {
        @Facet(value = "BFacets.make(BFacets.MIN, BInteger.make(1))")
      }
    ),
    @NiagaraProperty(
      name = "maxRetryInterval",
      type = "int",
        defaultValue = "96"
    )
  }
)

@NiagaraAction(
  name = "ackAlarm",
  parameterType = "BAlarmRecord",
  defaultValue = "new BAlarmRecord()",
  returnType = "BBoolean",
  flags = 4
)

public class BCloudHistoryExportConfig
    extends BAbstractDescriptor
  implements BIAlarmSource, IIdentityManagementCallbacks
{
  /*+ ------------------------------------------------------------
      BEGIN JAVA DEFINITION
      ------------------------------------------------------------ */

  /**
   * Slot for the {@code historyIds} property.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#getHistoryIds
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#setHistoryIds
   */
  @Generated
  public static final Property historyIds = newProperty(1, new BVector(), null);
  @Generated
  public BVector getHistoryIds() { return (BVector)get(historyIds); }
  @Generated
  public void setHistoryIds(BVector v) { set(historyIds, v, null); }

  /**
   * Slot for the {@code alarmOnFailure} property.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#getAlarmOnFailure
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#setAlarmOnFailure
   */
  @Generated
  public static final Property alarmOnFailure = newProperty(0, true, null);
  @Generated
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  @Generated
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }

  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#getAlarmSourceInfo
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#setAlarmSourceInfo
   */
  @Generated
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  @Generated
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  @Generated
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }


  /**
   * Slot for the {@code initialRetryInterval} property.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#getInitialRetryInterval
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#setInitialRetryInterval
   */
  @Generated
  public static final Property initialRetryInterval = newProperty(0, 1, BFacets.make(BFacets.MIN, BInteger.make(1)));
  @Generated
  public int getInitialRetryInterval() { return getInt(initialRetryInterval); }
  @Generated
  public void setInitialRetryInterval(int v) { setInt(initialRetryInterval, v, null); }

  /**
   * Slot for the {@code maxRetryInterval} property.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#getMaxRetryInterval
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#setMaxRetryInterval
   */
  // maximum retry interval of 24 hours given 15 minute execution interval
  @Generated
  public static final Property maxRetryInterval = newProperty(0, 96, null);
  @Generated
  public int getMaxRetryInterval() { return getInt(maxRetryInterval); }
  @Generated
  public void setMaxRetryInterval(int v) { setInt(maxRetryInterval, v, null); }


  /**
   * Slot for the {@code ackAlarm} action.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfig#ackAlarm(BAlarmRecord parameter)
   */
  @Generated
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  @Generated
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

  //region Type
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudHistoryExportConfig.class);

  public final boolean isParentLegal(BComponent parent) { return parent instanceof BCloudHistoryExportConfigContainer; }
  //endregion Type

  //region Life cycle
  @Override
  public void started()
  {
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());

    // register for history rename callbacks if possible
    Optional<BCloudConnectionService> oCloudSvc = getConnectionService();
    oCloudSvc.ifPresent(ccs ->ccs.getCloudIdManager().registerCallbacks(this));

    retryFailuresCount = 0;
    retryInterval = getInitialRetryInterval();
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if( ! isRunning() ) return;

    if (property.equals(BCloudHistoryExportConfig.enabled))
    {
      if (getEnabled() && !getStatus().isDisabled() )
      {
        getHistoriesChannel().ifPresent(BHistoriesChannel::notifyExportConfigEnabled);
      }
    }
  }
  //endregion Life cycle

  //region Category
  @Override
  public final BCategoryMask getCategoryMask()
  {
    return getParent() == null ? super.getCategoryMask() : getParent().asComponent().getCategoryMask();
  }

  @Override
  public final BCategoryMask getAppliedCategoryMask()
  {
    return getParent() == null ? super.getAppliedCategoryMask() : getParent().asComponent().getAppliedCategoryMask();
  }
  //endregion Category

  //region Status

  /**
   * Update export status from enabled and channel status
   */
  public void updateStatus()
  {
    int newStatus = getStatus().getBits();

    Optional<BHistoriesChannel> channel = getHistoriesChannel();
    if( getEnabled() && !channel.map(c -> c.getStatus().isDisabled()).orElse(false) )
    {
      newStatus &= ~BStatus.DISABLED;
    }
    else
    {
      newStatus |= BStatus.DISABLED;
    }
    if( !getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess()) )
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }

    if( newStatus == getStatus().getBits() ) return;

    setStatus(BStatus.make(newStatus));
  }
  //endregion Status

  //region Actions

  /**
   * This intercept overrides the default execution to accept the invocation into the policies work queue
   * so that it can execute on a separate thread and not tie up the component invocation pool
   * @param action the action being posted.
   * @param arg    the argument parameter of the action invocation.
   *               The argument must be an instance of the object type
   *               allowed by the action's ParamType slot.
   * @param cx     the invocation context.
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    BCloudHistoryExportConfigContainer config = (BCloudHistoryExportConfigContainer) getParent().as( BCloudHistoryExportConfigContainer.class );

    config.getAsyncWorkQueue().enqueue(new Invocation(this, action, arg, cx));

    return null;
  }

  /**
   * Executes the actual export to the cloud
   */
  public void doExecute()
  {
    try
    {
      if( ! isRunning() ) { setState(BDescriptorState.idle); return; }

      Optional<BHistoriesChannel> optChannel = getHistoriesChannel();

      if( optChannel.map(BHistoriesChannel::getPaused).orElse(true) )
      {
        log.info(() ->String.format("Skipping export of policy %s because history channel is not in proper state.", getName()));
        setState(BDescriptorState.idle);
        return;
      }
      else
      {
        executeInProgress();
      }

      if (BCloudHistoryExportConfigContainer.LOGGER.isLoggable(Level.FINE)) BCloudHistoryExportConfigContainer.LOGGER.fine("doExecute on " + getName());

      ArrayList<BHistoryId> historyList = new ArrayList<>( getHistoryIdSet() );
      int response = (Integer) optChannel.get().sendHistories(historyList).get(10, TimeUnit.MINUTES);
      log.finest(() ->String.format("Executing history policy %s: historyList size=%s", getName(), historyList.size() ));
      if (response >= 0)
        executeOk();
      else
        executeFail("Records not stored in the cloud");
    }
    catch( CompletionException compExc )
    {
      executeFail( "CompletionException executing history export policy: " + compExc );
      log.log(Level.WARNING, "CompletionException executing history export policy: " + compExc, (log.isLoggable(Level.FINEST) ? compExc : null) );
    }
    catch( Exception exc )
    {
      executeFail( "Exception executing history export policy: " + exc );
      log.log(Level.WARNING, "Exception executing history export policy: " + exc, (log.isLoggable(Level.FINEST) ? exc : null) );
    }
  }

  @Override
  public void executeOk()
  {
    setFaultCause("");
    setLastSuccess(Clock.time());
    setState(BDescriptorState.idle);
    retryInterval = getInitialRetryInterval();
    retryFailuresCount = 0;

    if (getStatus().isAlarm())
    {
      processAlarmNormal(alarmSupport);
      setStatus(BStatus.make(getStatus(), BStatus.ALARM, false));
    }

    updateStatus();
  }

  @Override
  public final void executeFail(String reason)
  {
    if (reason == null) reason = "";
    setLastFailure(Clock.time());
    setFaultCause(reason);
    setState(BDescriptorState.idle);

    boolean alarming = getAlarmOnFailure() && !getStatus().isAlarm();
    if (alarming)
    {
      //Not yet in alarm with failures but needs to be alarming
      boolean ackRequired = processAlarmOffnormal(alarmSupport, getAlarmSourceInfo(), reason);

      int newStatus = getStatus().getBits();
      newStatus |= BStatus.ALARM;
      if (ackRequired) newStatus |= BStatus.UNACKED_ALARM;
      setStatus(BStatus.make(newStatus));
    }

    updateStatus();
  }

  boolean retryReady()
  {
    if( ++retryFailuresCount % retryInterval == 0 )
    {
      retryInterval *= BACKOFF_FACTOR;

      if( retryInterval > getMaxRetryInterval() ) retryInterval = getMaxRetryInterval();

      retryFailuresCount = 0;
      return true;
    }
    return false;
  }
  //endregion Actions

  // region Alarming

  /**
   * Creates the <code>BAlarmSourceInfo</code> default for
   * "alarmSourceInfo"
   *
   * @return The instance for the default property.
   */
  private static BAlarmSourceInfo initAlarmSourceInfo() {
    final BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("CloudLink %parent.parent.parent.displayName% %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLink:history.export.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLink:history.export.success)%"));
    return asi;
  }

  /**
   * Performs a toNormal() on the Alarm Support
   *
   * @param support Alarm Support for this component.
   */
  static void processAlarmNormal(AlarmSupport support)
  {
    try
    {
      support.toNormal(null);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Cannot process normal alarm:" + ex.getLocalizedMessage(),
              (log.isLoggable(Level.FINE) ? ex : null));
    }
  }

  /**
   * Performs a offnormal transition on the Alarm Support. Calculates if the alarm is acknowledge
   * required and passes back the information.
   *
   * @param support Alarm Support for this component.
   * @param info Alarm source info to allow for ack-required calculation
   * @param reason Cause of fault.
   */
  static boolean processAlarmOffnormal(AlarmSupport support, BAlarmSourceInfo info, String reason)
  {
    boolean ackRequired = false;
    try
    {
      ackRequired = support.isAckRequired(BSourceState.offnormal);
      BFacets alarmData = info.makeAlarmData(BSourceState.offnormal);
      String msgText = alarmData.gets("msgText", "");

      alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText + '\n' + reason));

      support.newOffnormalAlarm(alarmData);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Cannot process off normal alarm:" + ex.getLocalizedMessage(),
              (log.isLoggable(Level.FINE) ? ex : null));
    }
    return ackRequired;
  }

  public final BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    BBoolean alarmAck = BBoolean.make(processAlarmAck(alarmSupport, ackRequest));
    if (alarmAck.getBoolean())
    {
      setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));
    }
    return alarmAck;
  }

  /**
   * Performs an ack on the Alarm Support
   *
   * @param support Alarm Support for this component.
   * @param ackRequest Request from a particular ack user.
   *
   * @return Return if the ack was successful.
   */
  static boolean processAlarmAck(AlarmSupport support, BAlarmRecord ackRequest)
  {
    try
    {
      return support.ackAlarm(ackRequest);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Cannot process off alarm ack:" + ex.getLocalizedMessage(),
              (log.isLoggable(Level.FINE) ? ex : null));
    }
    return false;
  }

  // endregion Alarming

  //region Configuration
  public Optional<BHistoriesChannel> getHistoriesChannel()
  {
    BComplex channel = getParent();
    if (channel != null)
    {
      channel = channel.getParent(); // go one more level
      if (channel instanceof BHistoriesChannel) return Optional.of( (BHistoriesChannel) channel );
    }
    return Optional.empty();
  }
  
  public Optional<BCloudConnectionService> getConnectionService()
  {
    if( cloudConnectionService == null )
    {
      BComplex parent = getParent();
  
      while( parent != null && !(parent instanceof BCloudConnectionService ))
      {
        parent = parent.getParent();
      }
  
      cloudConnectionService = (BCloudConnectionService) parent;
    }
    
    return Optional.ofNullable(cloudConnectionService);
  }

  public Set<BHistoryId> getHistoryIdSet()
  {
    return new HashSet<>(Arrays.asList(getHistoryIds().getChildren(BHistoryId.class)));
  }

  public void addHistoryId(BHistoryId historyId)
  {
    getHistoryIds().add(SlotPath.escape(historyId.toString()), historyId);
  }

  public void addHistoryIds(List<BHistoryId> historyIds)
  {
    for(BHistoryId historyId : historyIds)
    {
      addHistoryId(historyId);
    }
  }
  //endregion Configuration

  //region IIdentityManagementCallbacks
  @Override
  public void historyRenamed(BHistoryId oldHistoryId, BHistoryId newHistoryId)
  {
    BVector historyIds = getHistoryIds();
    findHistory(historyIds, oldHistoryId).ifPresent(historyProp -> historyIds.set(historyProp, newHistoryId));
  }

  @Override
  public void beginNewIds() { }

  private static Optional<Property> findHistory(BVector histories, BHistoryId historyId)
  {
    Property histProp = null;
    if (historyId != null)
    {
      Property[] props = histories.getDynamicPropertiesArray();
      for ( Property prop : props)
      {
        if( histories.get(prop).equals(historyId) )
        {
          histProp = prop;
          break;
        }
      }
    }
    return Optional.ofNullable(histProp);
  }

  //endregion IIdentityManagementCallbacks

  private static final int BACKOFF_FACTOR = 2;

  private int retryFailuresCount;
  private int retryInterval = 1;

  /*- ------------------------------------------------------------
      END JAVA DEFINITION
      ------------------------------------------------------------ -*/

  protected static final Logger log = Logger.getLogger("cloudLink.channel.history");
  private AlarmSupport alarmSupport;
  private BCloudConnectionService cloudConnectionService;
}
