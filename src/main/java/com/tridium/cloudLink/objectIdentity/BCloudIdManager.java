/*
 * Keeps a two-level map from history ids to cloud telemetry ids in the historyIds vector, with one
 * nested vector per escaped device name holding one string per escaped history name. A run is
 * posted through postExecute onto a single low-priority thread created in fwStarted. doExecute
 * then calls execute on every identity worker child, and those workers register histories back
 * into this manager. The first new id in a run notifies the registered callbacks through
 * beginNewIds, and at the end of the run the station is saved and newCloudIdsAssigned is fired.
 * The id generator is pluggable and defaults to random UUIDs.
 */
package com.tridium.cloudLink.objectIdentity;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.sys.station.Station;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryId;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.util.IFuture;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraTopic(name = "newCloudIdsAssigned")
@NiagaraProperties({
    // Overrides the inherited executionTime default with a manually triggered time trigger.
    @NiagaraProperty(name = "executionTime",
        type = "BTimeTrigger",
        defaultValue = "new BTimeTrigger(BManualTriggerMode.make())",
        override = true),
    @NiagaraProperty(name = "historyIds",
        type = "BVector",
        defaultValue = "new BVector()",
        flags = 5)
})
public class BCloudIdManager
    extends BAbstractDescriptor
{

  /* AUTO GENERATED START: */ // ----------------  do not delete this comment!
  public static final Property executionTime = newProperty(0, new BTimeTrigger(BManualTriggerMode.make()), null);
  
  // Root of the device-to-history-to-telemetry-id map; read by getTelemetryId and grown through
  // getDeviceHistories.
  public static final Property historyIds = newProperty(5, new BVector(), null);
  public BVector getHistoryIds() { return (BVector) get(historyIds); }
  public void setHistoryIds(BVector v) { set(historyIds, v, null); }
  
  // Fired by checkNewIds at the end of a run that created at least one id, with BBoolean.DEFAULT
  // as the event.
  public static final Topic newCloudIdsAssigned = newTopic(0, null);
  public void fireNewCloudIdsAssigned(BValue event) { fire(newCloudIdsAssigned, event, null); }

  @Override
  public Type getType() 
  { 
    return TYPE; 
  }
  public static final Type TYPE = Sys.loadType(BCloudIdManager.class);

  @Override
  public final Object fw(int x, Object arg1, Object arg2, Object arg3, Object arg4)
  {
    // Maps the framework callback codes to the start, stop and station-started handlers, then
    // always defers to the superclass as well.
    switch (x)
    {
      case 11:
        fwStarted();
        break;
      case 12:
        fwStopped();
        break;
      case 23:
        fwStationStarted();
        break;
    }

    return super.fw(x, arg1, arg2, arg3, arg4);
  }
  /* AUTO GENERATED END:   */ // --------------- do not delete this comment!

  private void fwStarted()
  {
    BCloudConnectionService ccs = (BCloudConnectionService) getParent();
    // With no parent, or with the service in fatal fault, no executor is created, so postExecute
    // later drops execute requests.
    if (ccs == null || ccs.isFatalFault())
    {
      return;
    }
    // A single thread means that runs submitted through postExecute execute one at a time, in
    // order, at minimum priority.
    this.worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {
      @Override
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r);
        t.setName("cloudLink.cloudIdManager");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
      }
    });
  }

  private void fwStationStarted()
  {
    // If lastSuccess is still at its default, no run has ever succeeded, so nothing runs
    // automatically at startup.
    if (!BAbsTime.DEFAULT.equals(getLastSuccess()))
    {
      // a previous execution succeeded, so run again on station restart
      execute();
    }
  }

  protected void fwStopped()
  {
    if (worker != null)
    {
      // shutdownNow interrupts a running task and drops queued ones; a new executor exists only
      // after fwStarted runs again.
      worker.shutdownNow();
    }
  }

  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("CloudIdManager.icon"));
  }

  public IFuture postExecute(Action action, BValue argument, Context cx)
  {
    // Only the execute action is moved onto the private thread instead of the normal post; if no
    // worker exists, the request is dropped, and null is returned either way.
    if (execute.equals(action))
    {
      if (worker != null)
      {
        worker.execute(this::doExecute);
      }
      return null;
    }

    return post(action, argument, cx);
  }

  /**
   * The only valid location for this component is in the cloudConnectionService
   */
  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BCloudConnectionService;
  }

  public void doExecute()
  {
    // When the component is not running, the state is reset to idle and no worker runs.
    if (!isRunning())
    {
      setState(BDescriptorState.idle);
      return;
    }
    executeInProgress();
    // Cleared here so that beginNewIds fires at most once per run, on the first id created.
    this.newCloudIds = false;
    try
    {
      // Workers run in child order; an exception from one skips all the workers after it.
      for (BAbstractIdentityWorker idWorker : getChildren(BAbstractIdentityWorker.class))
      {
        idWorker.execute();
      }
    }
    catch (Exception ex)
    {
      // Ids that earlier workers already added are still saved and announced by checkNewIds before
      // the failure is recorded and the exception rethrown.
      log.log(Level.INFO, "Error adding cloudIds: " + ex.getMessage(),
          log.isLoggable(Level.FINE) ? ex : null);
      checkNewIds();
      executeFail(ex);
      throw ex;
    }
    checkNewIds();
    executeOk();
  }

  public void updateStatus()
  {
    // Only the DISABLED and FAULT bits are recomputed; all other bits from the current status are
    // kept.
    int newStatus = getStatus().getBits();
    BComplex parent = getParent();
    // the parent may not be set yet
    BCloudConnectionService ccs = null;
    if (parent instanceof BCloudConnectionService)
    {
      ccs = (BCloudConnectionService) parent;
    }
    // && binds tighter than ||, so the parent service's disabled status counts only once the
    // parent is known to be a BCloudConnectionService.
    if (!getEnabled() || ccs != null && ccs.getStatus().isDisabled())
    {
      newStatus |= BStatus.DISABLED;
    }
    else
    {
      newStatus &= ~BStatus.DISABLED;
    }
    // FAULT is set only while the latest failure is newer than the latest success, so a later
    // successful run clears it.
    if (!this.getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess()))
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }
    // Skipping an unchanged status avoids a needless property change.
    if (newStatus == getStatus().getBits())
    {
      return; // nothing to do
    }

    setStatus(BStatus.make(newStatus));
  }

  public void registerCallbacks(IIdentityManagementCallbacks callback)
  {
    // Duplicates are not filtered, so a callback registered twice is notified twice.
    iIdentityManagementCallbacks.add(callback);
  }

  /**
   * Get the telemetry  ID assigned to the provided history. Empty if not assigned
   * a telemetry ID.
   */
  public Optional<String> getTelemetryId(String historyId)
  {
    return getTelemetryId(BHistoryId.make(historyId));
  }

  /**
   * Get the telemetry  ID assigned to the provided history. Empty if not assigned
   * a telemetry ID.
   */
  public Optional<String> getTelemetryId(BHistoryId historyId)
  {
    BVector devices = getHistoryIds();
    // Both levels are looked up by escaped name; a missing device slot, or one that is not a
    // vector, yields empty.
    BValue deviceValue = devices.get(SlotPath.escape(historyId.getDeviceName()));
    if (!(deviceValue instanceof BVector))
    {
      return Optional.empty();
    }
    BValue cloudId = ((BComplex) deviceValue).get(SlotPath.escape(historyId.getHistoryName()));
    return cloudId != null ? Optional.of(cloudId.toString()) : Optional.empty();
  }

  /**
   * Add a history and assign a telemetry id to the provided history if it has not
   * yet been assigned.
   */
  boolean registerHistory(BHistoryId historyId, String telemetryId)
  {
    log.finest(() -> String.format("Cloud Id Manager: Register historyId %s with telemetryId %s", historyId,
        telemetryId));

    // getDeviceHistories creates the device vector if needed, so even a false return can leave an
    // empty device entry behind.
    BVector deviceHistories = getDeviceHistories(historyId);
    String historyName = SlotPath.escape(historyId.getHistoryName());
    // An existing entry is never overwritten here, and false is returned for it.
    if (deviceHistories.get(historyName) == null)
    {
      workerNewCloudIdCreated();

      // Another history on this device that already holds the same telemetry id is treated as
      // renamed to this one, and the callbacks receive the old and new ids.
      removeTelemetryIdFromDeviceHistories(deviceHistories, telemetryId).ifPresent(removedProp -> invokeHistoryRenamedCallbacks(
          SlotPath.unescape(removedProp.getName()), historyId));

      // A null telemetryId gets a freshly generated id from the provider, with no entity.
      deviceHistories.add(historyName, BString.make(telemetryId != null ? telemetryId : makeCloudId()),
          1);
      return true;
    }

    return false;
  }

  /**
   * Loop over the current histories and remove any history with the same telemetry id from the list. Return the removed property if any.
   *
   * @param deviceHistories A component containing a property for each history for a given device
   * @param telemetryId     The telemetry id to remove
   */
  private static Optional<Property> removeTelemetryIdFromDeviceHistories(BVector deviceHistories, String telemetryId)
  {
    Property removedProp = null;
    // A null telemetryId skips the scan and returns empty.
    if (telemetryId != null)
    {
      // Iterates over an array snapshot, so removing properties inside the loop does not disturb
      // it.
      Property[] props = deviceHistories.getDynamicPropertiesArray();
      for (Property prop : props)
      {
        // Compares the stored value's string form; when several histories match, each one is
        // removed, each earlier match is logged as a duplicate, and only the last match is
        // returned.
        if (deviceHistories.get(prop).toString().equals(telemetryId))
        {
          deviceHistories.remove(prop);
          if (removedProp != null)
          {
            log.config(String.format("Removed history %s with duplicate telemetry id %s from device histories.",
                SlotPath.unescape(removedProp.getName()), telemetryId));
          }
          removedProp = prop;
        }
      }
    }

    return Optional.ofNullable(removedProp);
  }

  private void invokeHistoryRenamedCallbacks(String oldHistoryName, BHistoryId newHistoryId)
  {
    // The old id reuses the new id's device name, so renames are only ever reported within a
    // single device.
    BHistoryId oldHistoryId = BHistoryId.make(newHistoryId.getDeviceName(), oldHistoryName);
    for (IIdentityManagementCallbacks callback : iIdentityManagementCallbacks)
    {
      callback.historyRenamed(oldHistoryId, newHistoryId);
    }
  }

  void setTelemetryId(String historyId, String telemetryId)
  {
    // Unlike registerHistory, this overwrites an existing entry and neither flags new ids nor
    // notifies callbacks, so it triggers no save at the end of the run.
    BHistoryId id = BHistoryId.make(historyId);
    BVector histories = getDeviceHistories(id);
    String historyName = SlotPath.escape(id.getHistoryName());
    if (histories.get(historyName) != null)
    {
      histories.set(historyName, BString.make(telemetryId));
    }
    else
    {
      histories.add(historyName, BString.make(telemetryId), 1);
    }
  }

  void workerNewCloudIdCreated()
  {
    // The flag guard means the callbacks see beginNewIds once per run, however many ids are
    // created.
    if (!this.newCloudIds)
    {
      this.newCloudIds = true;
      for (IIdentityManagementCallbacks callback : iIdentityManagementCallbacks)
      {
        callback.beginNewIds();
      }
    }
  }

  private BVector getDeviceHistories(BHistoryId id)
  {
    BVector devices = getHistoryIds();
    String deviceName = SlotPath.escape(id.getDeviceName());
    BValue deviceValue = devices.get(deviceName);
    // On first use, an empty vector is added for the device.
    if (deviceValue == null)
    {
      deviceValue = new BVector();
      devices.add(deviceName, deviceValue);
    }
    else if (!(deviceValue instanceof BVector))
    {
      // A non-vector value under the device name is replaced by an empty vector, which discards
      // it.
      deviceValue = new BVector();
      devices.set(deviceName, deviceValue);
    }
    return (BVector) deviceValue;
  }
  
  private void checkNewIds()
  {
    if (newCloudIds)
    {
      // newCloudIds is cleared only when the save succeeds, but the topic fires whether or not the
      // save worked.
      try
      {
        Station.saveSync();
        newCloudIds = false;
      }
      catch (Exception ex)
      {
        log.log(Level.WARNING, "error saving station after adding cloudIds",
            log.isLoggable(Level.FINE) ? ex : null);
      }
      fireNewCloudIdsAssigned(BBoolean.DEFAULT);
    }
  }

  // Defaults to random UUID strings; setCloudIdProvider rejects null, so this field is never null.
  private ICloudIdProvider cloudIdProvider = ICloudIdProvider.UUID_PROVIDER;

  public void setCloudIdProvider(ICloudIdProvider provider)
  {
    cloudIdProvider = Objects.requireNonNull(provider);
  }

  public ICloudIdProvider getCloudIdProvider()
  {
    return cloudIdProvider;
  }

  public String makeCloudId(BIEntity entity)
  {
    return cloudIdProvider.makeCloudId(entity);
  }

  public String makeCloudId()
  {
    // Calls the provider with a null entity; the default UUID provider ignores the argument.
    return cloudIdProvider.makeCloudId(null);
  }

  // A copy-on-write list lets the loops over callbacks run while other callbacks are being
  // registered.
  private final List<IIdentityManagementCallbacks> iIdentityManagementCallbacks = new CopyOnWriteArrayList<>();
  // Stays null until fwStarted creates it, and also stays null when fwStarted returns early.
  private ScheduledExecutorService worker;
  // True once the current run has created an id; reset at the start of doExecute and after a
  // successful save.
  private boolean newCloudIds;
  private static final Logger log = Logger.getLogger("cloudLink.identity.management");
  private static final Lexicon lex = Lexicon.make("cloudLink");
}
