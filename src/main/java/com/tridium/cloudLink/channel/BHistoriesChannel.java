package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.history.BCloudArchiveHistoryProvider;
import com.tridium.cloudLink.history.BCloudHistoryAutoExportConfig;
import com.tridium.cloudLink.history.BCloudHistoryExportConfig;
import com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer;
import com.tridium.cloudLink.history.BHistoryChannelState;
import com.tridium.cloudLink.history.BHistoryUpdateMode;
import com.tridium.cloudLink.history.CompositeGetLastTimestampsResult;
import com.tridium.cloudLink.history.HistoryBatchIterator;
import com.tridium.cloudLink.history.HistoryBatchWrapper;
import com.tridium.cloudLink.history.HistoryItemBatchContainer;
import com.tridium.cloudLink.history.HistoryItemIterator;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.msg.GetLastTimestampsResult;
import com.tridium.cloudLink.msg.HistoryItem;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.SendHistoriesResult;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.IIdentityManagementCallbacks;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IConnectionCallback;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;
import com.tridium.util.EscUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BArchiveHistoryProviders;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BOrd;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "channelType",
    type = "BString",
    defaultValue = "BString.make(CLOUD_LINK_CHANNEL_HISTORY)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "exports",
    type = "BCloudHistoryExportConfigContainer",
    defaultValue = "new BCloudHistoryExportConfigContainer()",
    flags = 256
  ),
  @NiagaraProperty(
    name = "lastRecordSentTimes",
    type = "BVector",
    defaultValue = "new BVector()",
    flags = 5
  ),
  @NiagaraProperty(
    name = "displayState",
    type = "BString",
    defaultValue = "unknown",
    flags = 3
  )
})
@NiagaraAction(
  name = "cloudIdsUpdated",
  returnType = "BCompletableFutureWrapper",
  flags = 20
)
public class BHistoriesChannel
  extends BAbstractClientChannel
  implements IConnectionCallback, IIdentityManagementCallbacks
{
  ////////////////////////////////////////////////////////////////
  // Property, Types, and Action Definitions
  ////////////////////////////////////////////////////////////////

  @Generated
  public static final Property channelType = newProperty(1, BString.make("History"), null);

  @Generated
  public static final Property exports = newProperty(256, new BCloudHistoryExportConfigContainer(), null);

  @Generated
  public BCloudHistoryExportConfigContainer getExports()
  {
    return (BCloudHistoryExportConfigContainer)get(exports);
  }

  @Generated
  public void setExports(BCloudHistoryExportConfigContainer v)
  {
    set(exports, v, null);
  }

  @Generated
  public static final Property lastRecordSentTimes = newProperty(5, new BVector(), null);

  @Generated
  public BVector getLastRecordSentTimes()
  {
    return (BVector)get(lastRecordSentTimes);
  }

  @Generated
  public void setLastRecordSentTimes(BVector v)
  {
    set(lastRecordSentTimes, v, null);
  }

  @Generated
  public static final Property displayState = newProperty(3, "unknown", null);

  @Generated
  public String getDisplayState()
  {
    return getString(displayState);
  }

  @Generated
  public void setDisplayState(String v)
  {
    setString(displayState, v, null);
  }

  @Generated
  public static final Action cloudIdsUpdated = newAction(20, null);

  @Generated
  public BCompletableFutureWrapper cloudIdsUpdated()
  {
    return (BCompletableFutureWrapper)invoke(cloudIdsUpdated, null, null);
  }

  @Override
  @Generated
  public Type getType()
  {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BHistoriesChannel.class);

  public Type[] getServiceTypes()
  {
    return new Type[] { BHistoriesChannel.TYPE };
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);

    if (p.equals(status) && isRunning() && isOperational())
    {
      // re-entering operational from another status
      stateLock.lock();
      try
      {
        if (BHistoryChannelState.normal.equals(state) || BHistoryChannelState.checkingBackfill.equals(state))
        {
          setState(BHistoryChannelState.checkingBackfill);
          stateLock.unlock(); // do not have a backfill check wait on the timestamp data
          if (!timestampsInitialized)
          {
            scheduler.execute(this::initializeChannel);
          }
          else
          {
            doUpdateCloudIdsAndBackfillAsync();
          }
        }
      }
      finally
      {
        if (stateLock.isHeldByCurrentThread())
        {
          stateLock.unlock();
        }
      }
    }
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("HistoriesChannel.icon"));
  }

  ////////////////////////////////////////////////////////////////
  // Lifecycle Methods
  ////////////////////////////////////////////////////////////////
  @Override
  protected final void channelStarted()
  {
    if (getConnectionService().map(BAbstractService::isFatalFault).orElse(true))
    {
      return;
    }

    stateLock.lock();
    try
    {
      setState(BHistoryChannelState.checkingBackfill);
    }
    finally
    {
      stateLock.unlock();
    }

    scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
    {
      @Override
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r);
        t.setName("cloudLink.channel.history");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
      }
    });
    telemIdsByHistoryId = new HashMap<>();
    historyIdsByTelemId = new HashMap<>();

    ensureArchiveHistoryProvider();
  }

  @Override
  protected void fwDescendantsStarted()
  {
    super.fwDescendantsStarted();

    if (getConnectionService().map(ccs -> ccs.isFatalFault()).orElse(true))
    {
      // cannot fw channel descendants, connection service is not running
      return;
    }

    getConnectionService().ifPresent(ccs -> ccs.registerForConnectionServiceReady(() ->
    {
      registerCallbacks();
      if (Sys.isStationStarted())
      {
        // start the database check if it has not already started
        initializeChannel();
      }
    }));
  }

  @Override
  protected void fwStopped()
  {
    super.fwStopped();
    if (scheduler != null)
    {
      scheduler.shutdownNow();
    }
  }

  /**
   * Remove all provider instances of this history channel.
   */
  @Override
  public void stopped() throws Exception
  {
    super.stopped();

    if (Sys.getStation() != null && Sys.getStation().isRunning()) // cannot access history service while station is shutting down
    {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      final BArchiveHistoryProviders providers = historyService.getArchiveHistoryProviders();

      // remove all BCloudArchiveHistoryProvider instances referring to this channel
      Arrays.stream(providers.getChildren(BCloudArchiveHistoryProvider.class))
        .filter((cahp) ->
        {
          try
          {
            final BOrd channelOrd = cahp.getHistoryChannel();
            return !channelOrd.equivalent(BOrd.NULL) && channelOrd.get() == this;
          }
          catch (UnknownSchemeException | SyntaxException | UnresolvedException e)
          {
            log.info(() -> "Unable to resolve history channel for " + cahp.getName());
            return true;  // matching this channel; something weird happened, in any case remove this instance
          }
        })
        .forEach((cahp) -> providers.remove(cahp));
    }
  }

  @Override
  public void stationStarted()
    throws Exception
  {
    super.stationStarted();
    initializeChannel();
  }

  /**
   * Execute the startup code for this channel. Startup may have to be delayed until
   * the station has been started, so this may be called more than once.
   */
  protected void initializeChannel()
  {
    setDisplayState(state.getDisplayTag(null));

    if (getConnectionService().map(ccs -> ccs.isFatalFault()).orElse(true) || !isOperational())
    {
      return;
    }
    updateCloudIdsFromAllHistoryExports();
    initializeTimestampData();
  }

  /**
   * Propagate the current channel status throughout the channel to all of the children of
   * the channel.
   */
  @Override
  protected void propagateStatus()
  {
    super.propagateStatus();

    // inform each export config of the status change
    for (BCloudHistoryExportConfigContainer container :
      getChildren(BCloudHistoryExportConfigContainer.class))
    {
      for (BCloudHistoryExportConfig exportConfig :
        container.getChildren(BCloudHistoryExportConfig.class))
      {
        exportConfig.updateStatus();
      }
    }
  }

  /**
   * Instantiate a cloud archive history provider for this channel if one is not already installed.
   */
  private void ensureArchiveHistoryProvider()
  {
    // check license
    try
    {
      // if this feature is not licensed, an exception will be thrown
      Sys.getLicenseManager().getFeature("tridium", "historyArchive").check();
    }
    catch(FeatureNotLicensedException ex)
    {
      // log message about missing license
      log.config("Archive history provider not licensed, not installing cloudArchiveHistoryProvider");
      return;
    }

    // check platform compatibility
    if (!"NCS".equals(getConnectionService().map(ccs -> ccs.getPlatformType()).orElse("")))
    {
      log.config("Archive history provider not supported in this cloud platform");
      return;
    }

    BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);

    final BArchiveHistoryProviders providers = historyService.getArchiveHistoryProviders();

    // if there is no BCloudArchiveHistoryProvider instance referring to this channel, install a new instance
    if (Arrays.stream(providers.getChildren(BCloudArchiveHistoryProvider.class))
      .noneMatch((cahp) ->
      {
        try
        {
          final BOrd channelOrd = cahp.getHistoryChannel();
          return !channelOrd.equivalent(BOrd.NULL) && channelOrd.get() == this;
        }
        catch (UnknownSchemeException | SyntaxException | UnresolvedException e)
        {
          log.info(() -> "Unable to resolve history channel for " + cahp.getName());
          return false;  // not matching this channel
        }
      }))
    {
      // create new archive history provider as part of history archive providers container
      BCloudArchiveHistoryProvider provider = new BCloudArchiveHistoryProvider();
      provider.setHistoryChannel(getOrdInSession());
      provider.setEnabled(true);
      providers.add(lex.get("history.cloudArchiveHistoryProviderName") + '?', provider);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Public API
  ////////////////////////////////////////////////////////////////

  /**
   * Given a list of historyIds, send all history records that have
   * not been sent up to the cloud.
   */
  public CompletableFuture<Integer> sendHistories(List<BHistoryId> historyIds)
  {
    // check preconditions, once passed we should not find ourselves in a bad state later
    if (!isOperational())
    {
      log.warning("send histories: channel is not operational.");
      return sendHistoriesFailureMessage("History channel is not operational");
    }

    if (!BHistoryChannelState.normal.equals(state))
    {
      log.warning("send histories: channel is not able to send, state is " + state.getDisplayTag(null));
      return sendHistoriesFailureMessage("History channel is unable to send while " + state.getDisplayTag(null));
    }

    if (!timestampsInitialized)
    {
      initializeTimestampData();
    }

    if (timestampInitializationFuture != null && !timestampInitializationFuture.isDone())
    {
      // timestamp data is not ready, once it is complete re-call sendHistories
      final CompletableFuture<Integer> sendFuture = new CompletableFuture<>();
      timestampInitializationFuture.whenComplete((result, error) ->
      {
        // responses from the cloud might take a long time; just skip sending histories if there are pending messages waiting to be processed
        sendHistories(historyIds).whenComplete((res, err) ->
        {
          if (err != null)
          {
            sendFuture.completeExceptionally(err);
          }
          else
          {
            sendFuture.complete(res);
          }
        });
      });
      return sendFuture;
    }

    BChannelConfig config = getChannelConfig();
    if (!config.isQueueEmpty(ISendHistoriesHandler.getOperationId()))
    {
      log.info("pending history messages exist, skipping sendHistories");
      return sendHistoriesFailureMessage("Send histories was skipped as there are pending history messages");
    }

    // histories into which we will stash new records (from current time until last sent time)
    Map<BHistoryId, BITable<BHistoryRecord>> historyMap;

    // histories of interest
    BHistoryDatabase historyDb = getHistoryDb();
    if (historyDb == null)
    {
      log.warning("send histories: unable to get history db.");
      return sendHistoriesFailureMessage("Unable to get history database.");
    }

    try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
    {
      historyMap = new HashMap<>();
      List<BHistoryId> historyIdsToSend = updateTelemetryIds(historyIds, conn);
      if (historyIdsToSend.isEmpty())
      {
        return CompletableFuture.completedFuture(0);
      }

      final Map<BHistoryId, BAbsTime> lastTimestamps = getLastTimestamps(historyIdsToSend);
      for (Map.Entry<BHistoryId, BAbsTime> entry : lastTimestamps.entrySet())
      {
        BHistoryId historyId = entry.getKey();
        BAbsTime lastTs = entry.getValue();
        BIHistory history = conn.getHistory(historyId);
        // do not send a record that may have already been sent; so get the records with a timestamp just after
        // the last sent timestamp
        BITable<BHistoryRecord> table = conn.timeQuery(history, lastTs.add(BRelTime.make(1L)), null);
        historyMap.put(historyId, table);
      }

      HistoryItemIterator historyItemIterator =
        new HistoryItemIterator(((BIHistoryChannelConfig) getChannelConfig()).getSystemId(),
                                Collections.unmodifiableMap(historyMap),
                                telemIdsByHistoryId);

      return historyItemIterator.hasNext() ?
        sendHistoriesData(historyItemIterator) :
        CompletableFuture.completedFuture(0);
    }
  }

  /**
   * Get the last sent history timestamp for each of the given history ids.
   *
   * @param historyIds A list of history Ids to query
   * @return Map where the history id is the key and the last sent time is the value
   */
  public Map<BHistoryId, BAbsTime> getLastTimestamps(List<BHistoryId> historyIds)
  {
    final Map<BHistoryId, BAbsTime> tsMap;
    BHistoryUpdateMode mode = ((BIHistoryChannelConfig) getChannelConfig()).getUpdateMode();

    switch (mode.getOrdinal())
    {
      case 0 -> {
        // timestamp data is in the historyChannel
        log.finest("Getting last timestamps: History Update Mode is set to Publish & Subscribe");
        BVector lastSent = getLastRecordSentTimes();
        tsMap = new HashMap<>();
        historyIds.stream()
          .filter(hi -> lastSent.getSlot(EscUtil.slot.escape(hi.encodeToString())) != null)
          .forEach(hi -> tsMap.put(hi, (BAbsTime) lastSent.get(EscUtil.slot.escape(hi.encodeToString()))
            .as(BAbsTime.class)));
      }
      case 1 -> {
        // timestamp data is in the cloud
        log.finest("Getting last timestamps: History Update Mode is set to Client & Server");
        // get the associated cloudIds (telemetryIds) for these historyIds for querying; don't care about unmapped historyIds
        Set<String> cloudIds = historyIds.stream()
          .filter(h -> telemIdsByHistoryId.containsKey(h))
          .map(h -> telemIdsByHistoryId.get(h))
          .collect(Collectors.toSet());
        tsMap = cloudIds.isEmpty() ? new HashMap<>()
          : getLastTimestampsData(cloudIds)
          .join()
          .getLastTimestamps()
          .entrySet().stream()
          .collect(Collectors.toMap((e) -> historyIdsByTelemId.containsKey(e.getKey()) ?
            historyIdsByTelemId.get(e.getKey()) : BHistoryId.make(e.getKey()), Map.Entry::getValue));
      }
      default -> {
        log.warning(() -> String.format("History Update Mode of %s is unknown; cannot retrieve last timestamps",
                                    mode.getOrdinal()));
        tsMap = Collections.emptyMap();
      }
    }

    // fill out the map for histories that have no record
    historyIds.forEach(id -> tsMap.putIfAbsent(id, BAbsTime.NULL));

    return tsMap;
  }

  /**
   * Get history records for a given history/cloudId that is mapped to historyId
   *
   * @param historyId A historyId that is mapped to a cloudIds/telemetryId
   * @param start The earliest timestamp to show history data from (inclusive)
   * @param end The latest timestamp to show history data from (inclusive)
   * @param descending Flag to designate ascending or descending order of history data
   * @param maxRecordCount An upper limit on the number of history records to return from a query
   * @param requestPrevRecord An optional flag to return a single most previous record before 'start' for context purposes
   * @param requestNextRecord An optional flag to return a single next record after 'end' for context purposes
   * @return A list of history records in ascending or descending order sent by a server based on the request,
   * a context containing the number of records returned by the query and the original total query size,
   * optionally the prev and next records, and an error code highlighting various conditions (limit hit, no connection)
   */
  public GetHistoriesResult.RecordsWithContext getHistories(BHistoryId historyId,
                                                            BAbsTime start,
                                                            BAbsTime end,
                                                            boolean descending,
                                                            int maxRecordCount,
                                                            boolean requestPrevRecord,
                                                            boolean requestNextRecord)
  {
    GetHistoriesResult result = getHistoriesData(
      historyId,
      start,
      end,
      descending,
      maxRecordCount,
      requestPrevRecord,
      requestNextRecord)
      .join();

    // return the first (and the only) response
    Map<BHistoryId, GetHistoriesResult.RecordsWithContext> historiesMap = result.getHistoriesMap().get(((BIHistoryChannelConfig) getChannelConfig()).getSystemId());
    if (historiesMap != null)
    {
      GetHistoriesResult.RecordsWithContext historyRecords = historiesMap.get(historyId);
      if (historyRecords != null)
      {
        return historyRecords;
      }
    }

    // if there was no history records map or an empty map, return an empty RecordsWithContext
    // with the original table count as 0
    Context emptyContext = GetHistoriesResult.makeHistoryQueryResultCountContext(null, 0);
    return new GetHistoriesResult.RecordsWithContext(Collections.emptyList(), emptyContext);
  }

  /**
   * This function updates the histories channel when the connection service
   * has assigned new cloudIds. If a backfill is already in progress, this call will return
   * a completed future, the backfill process will update the cloudIds again when it completes.
   *
   * @return a future that completes when the request has been processed
   */
  public BCompletableFutureWrapper doCloudIdsUpdated()
  {
    BCloudHistoryAutoExportConfig autoExport = getExports().getAutoExport();
    autoExport.updateExcludedHistoryIdsVectors();

    final CompletableFuture<Void> resultFuture;
    stateLock.lock();
    try
    {
      if (BHistoryChannelState.backfillingIdentifying.equals(state))
      {
        setState(BHistoryChannelState.backfillingNeedsCheck);
        resultFuture = CompletableFuture.completedFuture(null);
      }
      else if (!BHistoryChannelState.identifying.equals(state))
      {
        // something odd is going on here
        log.fine("cloudId manager finished while in unexpected state " + state);
        resultFuture = new CompletableFuture<>();
        resultFuture.completeExceptionally(
          new IllegalStateException("cloudId update complete while in unexpected state " + state)
        );
      }
      else
      {
        setState(BHistoryChannelState.checkingBackfill);
        stateLock.unlock(); // do not hold lock for extended period
        resultFuture = doUpdateCloudIdsAndBackfill();
      }
    }
    finally
    {
      if (stateLock.isHeldByCurrentThread())
      {
        stateLock.unlock();
      }
    }
    return BCompletableFutureWrapper.make(resultFuture);
  }

  /**
   * A callback from BCloudHistoryExportConfig when it becomes enabled;
   * check update if there is a backfill needed.
   */
  public void notifyExportConfigEnabled()
  {
    stateLock.lock();
    try
    {
      if (BHistoryChannelState.normal.equals(state))
      {
        setState(BHistoryChannelState.checkingBackfill);
        stateLock.unlock();  // do not hold lock for extended period
        doUpdateCloudIdsAndBackfillAsync();
      }
      else if (BHistoryChannelState.checkingBackfill.equals(state))
      {
        updateBackfill.set(true);
      }
      else if (BHistoryChannelState.backfilling.equals(state))
      {
        setState(BHistoryChannelState.backfillingNeedsCheck);
      }
    }
    finally
    {
      if (stateLock.isHeldByCurrentThread())
      {
        stateLock.unlock();
      }
    }
  }

  /**
   * Get a history.  To be used by BCloudArchiveHistoryProvider.
   * @param telemetryId the telemetryId for the history to retrieve
   * @return an Optional reference to the history, empty if no history corresponds to the specified telemetryId
   */
  public Optional<BIHistory> getHistory(String telemetryId)
  {
    if ((telemetryId == null) || telemetryId.isEmpty())
    {
      log.fine("getHistory() called with null or empty telemetryId");
      return Optional.empty();
    }

    BHistoryId historyId = historyIdsByTelemId.get(telemetryId);
    if (historyId == null)
    {
      try
      {
        historyId = BHistoryId.make(telemetryId);
      }
      catch (SyntaxException ex)
      {
        log.log(Level.FINE, "CloudId not found and unable to convert provided id into a historyId", ex);
        // telemetryId does not exist as a historyId and cannot be converted into one. It is invalid.
        return Optional.empty();
      }
    }

    BHistoryDatabase historyDb = getHistoryDb();
    try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
    {
      return Optional.ofNullable(conn.getHistory(historyId));
    }
  }

  public boolean getPaused()
  {
    return !BHistoryChannelState.normal.equals(state);
  }

  ////////////////////////////////////////////////////////////////
  // Implementation Methods
  ////////////////////////////////////////////////////////////////
  /**
   * This method will initialize the timestamp data in the background with a retry mechanism.
   * It will attempt to get the last sent times for all history ids, and then determine
   * if a backfill is needed, and if so, start the backfill.
   *
   * The get last timestamps will only be attempted if there are histories with cloud ids, and if the
   * channel is not in a 'Pending' state, no retry will be performed.
   */
  protected void initializeTimestampData()
  {
    log.finest("Initializing timestamps");

    if (telemIdsByHistoryId.isEmpty() ||
         ((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode().equals(BHistoryUpdateMode.ClientServer))
    {
      // if there are no histories with cloudIds, cannot perform a get last timestamps
      // if the update mode is 'ClientServer', we will get the last sent time from the cloud for each history
      setTimestampsInitialized();

      if (BHistoryChannelState.checkingBackfill.equals(state))
      {
        stateLock.lock();
        try
        {
          setState(BHistoryChannelState.normal);
        }
        finally
        {
          stateLock.unlock();
        }
      }
      return;
    }

    if (BHistoryChannelState.identifying.equals(state))
    {
      // waiting for cloudIds, do not need to set timestamps (will happen again when identifying is done)
      log.fine("not initializing timestamps when in pending state.");
      return;
    }

    // request the last timestamps; fail the request if it takes longer than a minute
    if (timestampInitializationFuture == null) timestampInitializationFuture = new CompletableFuture<>();
    final CompletableFuture<GetLastTimestampsResult> future = getLastTimestampsData(telemIdsByHistoryId.values());
    scheduler.schedule(() ->
      future.completeExceptionally(new TimeoutException("get timestamps call timed out")), 1, TimeUnit.MINUTES);

    // handle the result on the channel's scheduler thread
    future.whenCompleteAsync((result, err) ->
    {
      if (err != null)
      {
        if (initRetries++ < MAX_INIT_RETRIES)
        {
          try
          {
            Thread.sleep(initRetries * RETRY_DELAY);
          }
          catch (InterruptedException e) {}
          initializeTimestampData();
          return;
        }

        log.log(Level.WARNING,
                          "Max retry attempt of Initialize Timestamp Data reached",
                          log.isLoggable(Level.FINE) ? err : null);
        if (timestampInitializationFuture != null)
        {
          timestampInitializationFuture.complete(null); // need to unblock any sendHistories waiting
          timestampInitializationFuture = null;
        }
      }
      else
      {
        // received a result
        final BVector lastSent = getLastRecordSentTimes();

        for (Map.Entry<String, BAbsTime> entry : result.getLastTimestamps().entrySet())
        {
          try
          {
            final BHistoryId historyId = historyIdsByTelemId.get(entry.getKey());
            final String id = EscUtil.slot.escape((historyId != null) ? historyId.encodeToString() : entry.getKey());
            if (lastSent.getSlot(id) == null)
            {
              lastSent.add(id, entry.getValue());
            }
            else
            {
              lastSent.set(id, entry.getValue());
            }
          }
          catch (Exception ex)
          {
            log.log(Level.INFO, "error updating timestamps", log.isLoggable(Level.FINE) ? ex : null);
          }
        }
      }

      initRetries = 0;

      // is a backfill required?
      // if a backfill is started, the timestamps are marked initialized once it completes;
      // otherwise they are marked initialized right away
      CompletableFuture<Void> createBackfillFuture = null;
      try
      {
        if (needBackfill())
        {
          createBackfillFuture = createBackfill()
            .whenComplete((backfillResult, backfillErr) ->
            {
              setTimestampsInitialized();
            });
        }
      }
      finally
      {
        if (createBackfillFuture == null)
        {
          setTimestampsInitialized();
        }
      }
    }, scheduler);
  }

  private void setTimestampsInitialized()
  {
    if (timestampInitializationFuture != null)
    {
      timestampInitializationFuture.complete(null); // complete future once the timestamp data is ready
      timestampInitializationFuture = null;
    }
    timestampsInitialized = true;
  }

  /**
   * Queue up a set of send history message requests for the historyItems to send
   *
   * The SendHistories messages are split into batches up to the max message size
   * for the channel.
   *
   * In the event of a failure, the returned future completes exceptionally once all
   * requests have been processed.
   *
   * @param historyItems The iterator to go through all history data to send
   * @return A future to inform of the completion of the send request
   */
  private CompletableFuture<Integer> sendHistoriesData(HistoryItemIterator historyItems)
  {
    // check channel config
    checkChannelConfig(SEND_HISTORIES_ERROR, historyItems)
      .ifPresent((String errMsg) ->
      {
        throw new IllegalStateException(errMsg);
      });
    final BChannelConfig config = getChannelConfig();
    final BAbstractTransport transport = config.getTransport(ISendHistoriesHandler.getOperationId());
    final BAbstractCloudLinkHandlerFactory msgFactory =
      getConnectionService()
        .map((cs) -> (BCloudConnectionService)cs)
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    final CompletableFuture<Integer> result = new CompletableFuture<>();

    final ISendHistoriesHandler messageHandler = msgFactory.getMessageHandler(ISendHistoriesHandler.class, config);
    HistoryItemBatchContainer batchContainer =
      new HistoryItemBatchContainer(
        config.getMaxMessageSize(ISendHistoriesHandler.getOperationId()),
        messageHandler::toMessage,
        messageHandler::add);

    // track the individual request futures so that we can ensure even if one of the requests
    // fails, we will wait until all have been processed to report a failure. In this way
    // we can expect another call from the outside won't result in dups
    final List<CompletableFuture<SendHistoriesResult>> sendFutures = new ArrayList<>();

    HistoryBatchIterator<HistoryBatchWrapper> batches = new HistoryBatchIterator<>(historyItems, batchContainer);
    batches.forEachRemaining(b ->
    {
      final CompletableFuture<SendHistoriesResult> resp = new CompletableFuture<>();
      CompletableFuture<IMessageResponse> requestFuture = messageHandler.getFuture(resp);
      MessageWrapper<IMessage> wrapper = new MessageWrapper<>(b.getMessage(),
                                                              requestFuture,
                                                              transport.getMessageRetries());
      AccessController.doPrivileged((PrivilegedAction<Void>) () ->
      {
        config.enqueueMessage(ISendHistoriesHandler.getOperationId(), wrapper);
        return null;
      });

      // if we have an exception queuing messages (queue is full, station shutting down) then
      // stop sending, break out of the batch iterator
      if (resp.isCompletedExceptionally())
      {
        resp.exceptionally(err ->
        {
          if ((err instanceof IOException && err.getMessage().contains("Transport Queue is full, try again later.")) || (err instanceof SecurityException))
          {
            batches.abort();
          }
          return null;
        });
        sendFutures.add(resp);
      }
      else
      {
        transport.notifyPending();

        if (((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode() == BHistoryUpdateMode.PubSub)
        {
          resp.whenComplete((response, err) ->
          {
            if (err == null)
            {
              // store the last timestamps on each history id for the
              // next send histories request.
              BVector lastSent = getLastRecordSentTimes();
              for (Map.Entry<String, BAbsTime> entry : b.getMessageLastTimes().entrySet())
              {
                final String key = EscUtil.slot.escape(entry.getKey());
                if (lastSent.getSlot(key) == null)
                {
                  lastSent.add(key, entry.getValue());
                }
                else if (lastSent.get(key).as(BAbsTime.class).getMillis() < entry.getValue().getMillis())
                {
                  lastSent.set(key, entry.getValue());
                }
              }
            }
          });
        }

        sendFutures.add(resp);
      }
    });

    // wait until all of the requests have been processed, then return a value (either total number
    // of records, or indicate failure)
    final CompletableFuture<Void> allReqs =
      CompletableFuture.allOf(sendFutures.toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY));
    allReqs.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        result.completeExceptionally(err);
      }
      else
      {
        int recordCount = sendFutures.stream().mapToInt(f -> f.join().getRecordCount()).sum();
        result.complete(recordCount);
      }
    });
    return result;
  }

  /**
   * Get the last sent history timestamp for each of the given ids from the cloud.
   *
   * If the count of ids is greater than the channel's last timestamp id limit, it will be split into multiple messages.
   *
   * @return A future for the result holding the last sent time of each id
   */
  protected CompletableFuture<GetLastTimestampsResult> getLastTimestampsData(Collection<String> historyIds)
  {
    CompletableFuture<GetLastTimestampsResult> result = new CompletableFuture<>();

    // check channel config
    log.finest("Checking channel config before getting the last timestamps.");
    final Optional<String> errMsg = checkChannelConfig(GET_LAST_TIMESTAMPS_ERROR, historyIds.iterator());
    if (errMsg.isPresent())
    {
      result.completeExceptionally(new IllegalStateException(errMsg.get()));
      return result;
    }

    final BAbstractTransport transport = getChannelConfig().getTransport(IGetLastTimestampsHandler.getOperationId());
    final BAbstractCloudLinkHandlerFactory msgFactory =
      getConnectionService()
        .map((cs) -> (BCloudConnectionService)cs)
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    IGetLastTimestampsHandler messageHandler = msgFactory.getMessageHandler(IGetLastTimestampsHandler.class,
                                                                            getChannelConfig());

    int limit = ((BIHistoryChannelConfig)getChannelConfig()).getLastTimestampIdLimit();
    // if there are more ids than the limit, split them into multiple messages
    if (historyIds.size() <= limit)
    {
      sendHistoryIds(messageHandler, historyIds, true, result, transport);
    }
    else
    {
      // necessary number of results to track the request completion
      int splitCount = (int)Math.ceil((double)historyIds.size() / limit);
      CompletableFuture<GetLastTimestampsResult>[] results = new CompletableFuture[splitCount];
      List<String> historyIdList = new ArrayList<>();
      int count = 0;
      int futureId = 0;
      for (String id : historyIds)
      {
        // batch up historyIds to send a 'max' list of cloudIds, then send them as multiple messages.

        historyIdList.add(id);
        count++;

        if (count % limit == 0)
        {
          results[futureId] = new CompletableFuture<>();
          sendHistoryIds(messageHandler, historyIdList, (count == historyIds.size()), results[futureId++], transport);
          historyIdList.clear(); // clear the list after sending the historyIds
        }
      }

      // if there are historyIds that are not sent as last timestamps, send it in a final message.
      if (!historyIdList.isEmpty())
      {
        results[futureId] = new CompletableFuture<>();
        sendHistoryIds(messageHandler, historyIdList, true, results[futureId], transport);
      }

      // add the last timestamps of each result to the composite result
      result = CompletableFuture.allOf(results).thenApply((v) ->
      {
        CompositeGetLastTimestampsResult timestampsResult = new CompositeGetLastTimestampsResult();
        for (CompletableFuture<GetLastTimestampsResult> res : results)
        {
          timestampsResult.addLastTimestamps(res.join().getLastTimestamps());
        }
        return timestampsResult;
      });
    }

    transport.notifyPending();
    return result;
  }

  private void sendHistoryIds(IGetLastTimestampsHandler messageHandler,
                              Collection<String> historyIds, boolean isFinal,
                              CompletableFuture<GetLastTimestampsResult> result,
                              BAbstractTransport transport)
  {
    messageHandler.add(historyIds);
    IMessage message = messageHandler.toMessage(isFinal);

    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message,
                                                            messageHandler.getFuture(result, message),
                                                            transport.getMessageRetries());

    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      getChannelConfig().enqueueMessage(IGetLastTimestampsHandler.getOperationId(), wrapper);
      return null;
    });
  }

  /**
   * Get history records for a given historyId
   *
   * @param historyId A historyId that is mapped to a cloudIds/telemetryId
   * @param start The earliest timestamp to show history data from (inclusive)
   * @param end The latest timestamp to show history data from (inclusive)
   * @param descending Flag to designate ascending or descending order of history data
   * @param maxRecordCount An upper limit on the number of history records to return from a query
   * @param requestPrevRecord An optional flag to return a single most previous record before 'start' for context purposes
   * @param requestNextRecord An optional flag to return a single next record after 'end' for context purposes
   * @return A future for the history records in ascending or descending order sent by a server based on the request,
   * a context containing the number of records returned by the query and the original total query size,
   * optionally the prev and next records, and an error code highlighting various conditions (limit hit, no connection)
   */
  private CompletableFuture<GetHistoriesResult> getHistoriesData(BHistoryId historyId,
                                                                 BAbsTime start,
                                                                 BAbsTime end,
                                                                 boolean descending,
                                                                 int maxRecordCount,
                                                                 boolean requestPrevRecord,
                                                                 boolean requestNextRecord)
  {
    CompletableFuture<GetHistoriesResult> result = new CompletableFuture<>();

    // check channel config
    final Optional<String> errMsg = checkChannelConfig(GET_HISTORIES_ERROR, Collections.singleton(historyId).iterator());
    if (errMsg.isPresent())
    {
      result.completeExceptionally(new IllegalStateException(errMsg.get()));
      return result;
    }

    BAbstractTransport transport = getChannelConfig().getTransport(IGetHistoriesHandler.getOperationId());
    final BAbstractCloudLinkHandlerFactory msgHandlerFactory =
      getConnectionService()
        .map((cs) -> (BCloudConnectionService)cs)
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    IGetHistoriesHandler messageHandler = msgHandlerFactory.getMessageHandler(IGetHistoriesHandler.class,
                                                                              getChannelConfig());

    String cloudId = telemIdsByHistoryId.get(historyId);
    // if unable to find the cloudId, do a query with the encoded historyId
    if (cloudId == null)
    {
      cloudId = historyId.encodeToString();
    }

    // add single historyId request to handler
    messageHandler.add(cloudId, start, end, descending, maxRecordCount, requestPrevRecord, requestNextRecord);
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(messageHandler.toMessage(true),
                                                            messageHandler.getFuture(result),
                                                            transport.getMessageRetries());

    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      getChannelConfig().enqueueMessage(IGetHistoriesHandler.getOperationId(), wrapper);
      return null;
    });

    transport.notifyPending();
    return result;
  }

  private Optional<String> checkChannelConfig(String prefix, Iterator<?> historyData)
  {
    StringBuilder err = checkChannelConfigCommon(prefix);

    if (historyData == null || !historyData.hasNext())
    {
      if (err.length() > 0)
      {
        log.info(() -> String.format("%s: %s", err, NO_DATA));
        err.append(NO_DATA).append(';');
      }
      else
      {
        log.info(() -> String.format("%s: %s", prefix, NO_DATA));
        err.append(String.format("%s: %s", prefix, NO_DATA)).append(';');
      }
    }

    return (err.length() > 0) ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  private void updateCloudIdsFromAllHistoryExports()
  {
    Set<BHistoryId> historyIdSet = new HashSet<>();

    BCloudHistoryExportConfig[] configs =
      getExports().getChildren(BCloudHistoryExportConfig.class);

    // accumulate all historyIds from all configs
    for (BCloudHistoryExportConfig config : configs)
    {
      historyIdSet.addAll(config.getHistoryIdSet());
    }

    // obtain telemetryIds for all accumulated historyIds
    BHistoryDatabase histDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();

    try (HistorySpaceConnection histDbConn = histDb.getDbConnection(null))
    {
      updateTelemetryIds(historyIdSet, histDbConn);
    }
  }

  /**
   * Given a collection of BHistoryIds, this method will update the telemIdsByHistoryId
   * and historyIdsByTelemId Maps with telemetryId data. Histories that do not yet have cloudIds
   * are excluded from the auto-export.
   *
   * @return the historyIds that are mapped to a telemetryId
   */
  protected List<BHistoryId> updateTelemetryIds(Collection<BHistoryId> historyIds, HistorySpaceConnection conn)
  {
    log.finest(() -> String.format("Updating telemetryId data for %s historyIds",
                        (historyIds != null) ? historyIds.size() : "empty"));
    final List<BHistoryId> mappedHistoryIds;
    synchronized (updateTelemetryIdsSyncObject)
    {
      mappedHistoryIds = new ArrayList<>();
      for (BHistoryId historyId : historyIds)
      {
        updateTelemetryId(historyId, conn)
          .ifPresent(ignored -> mappedHistoryIds.add(historyId));
      }
    }
    return mappedHistoryIds;
  }

  /**
   * Obtain telemetryId for a single historyId and update telemIdsByHistoryId and
   * historyIdsByTelemId accordingly.
   *
   * @param historyId the historyId we want to retrieve a telemetryId for
   * @param historyDbConn the connection to the history database
   *
   * @return the telemetryId if one is mapped to the historyId, otherwise empty
   */
  private Optional<String> updateTelemetryId(BHistoryId historyId, HistorySpaceConnection historyDbConn)
  {
    synchronized (updateTelemetryIdsSyncObject)
    {
      if (!historyDbConn.exists(historyId))
      {
        final String telemetryId = telemIdsByHistoryId.remove(historyId);
        if (telemetryId != null)
        {
          historyIdsByTelemId.remove(telemetryId);
        }

        log.info(() -> String.format(
          "History does not exist for historyId %s; a previously exported history may have been removed from the station",
          historyId.encodeToString()));
        return Optional.empty();
      }

      String telemetryId = historyId.encodeToString(); // assume the encoded id is appropriate

      // if we already know this historyId and the mapped telemetryId is non-guid, do nothing
      if (telemIdsByHistoryId.containsKey(historyId))
      {
        String rv = telemIdsByHistoryId.get(historyId);
        if (!telemetryId.equals(rv))
        {
          if (log.isLoggable(Level.FINE))
            log.fine(String.format("Non-guid telemetryId %s found for historyId %s; likely a migrated history",
              telemetryId, historyId));
          return Optional.of(rv);
        }
      }

      // Try to get a telemetryId for this historyId if not
      Optional<String> optTelemetryId = getConnectionService()
        .flatMap(ccs -> ccs.getCloudIdManager().getTelemetryId(historyId));

      if (optTelemetryId.isPresent())
      {
        // perform the license check
        telemetryId = optTelemetryId.get();
        Object licenseFault = ((BCloudConnectionService)getConnectionService().get())
          .fw(501, historyId, telemetryId, null, null);

        if (licenseFault != null)
        {
          liclog.warning("Histories Channel License fault: " + licenseFault);
          licdbg.fine(() ->
          {
            return String.format("License count exceeded for history with historyId %s and telemetryId %s",
                        historyId, optTelemetryId.get());
          });
          return Optional.empty();  // leave telemetryId unmapped - do not assign an id we know is unlicensed
        }

        licdbg.fine(() ->
        {
          return String.format("License ok for history with historyId %s and telemetryId %s",
                      historyId, optTelemetryId.get());
        });

        // remove any other historyId already mapped to this telemetryId
        final String finalTelemetryId = telemetryId;
        final List<BHistoryId> historyIdsToRemove = telemIdsByHistoryId.entrySet().stream()
          .filter((e) -> e.getValue().equals(finalTelemetryId))
          .map(Map.Entry::getKey)
          .collect(Collectors.toList());
        historyIdsToRemove.forEach((id) -> telemIdsByHistoryId.remove(id));

        telemIdsByHistoryId.put(historyId, telemetryId);
        historyIdsByTelemId.put(telemetryId, historyId);

        // make sure we stop excluding a history that now has a cloudId from autoexport
        BCloudHistoryAutoExportConfig autoExport = getExports().getAutoExport();
        autoExport.removeExclusion(historyId, 4);
        return Optional.of(telemetryId);
      }

      // no telemetryId available; exclude histories without cloudIds
      BCloudHistoryAutoExportConfig autoExport = getExports().getAutoExport();
      autoExport.excludeHistoryId(historyId, 4);
    }

    return Optional.empty();
  }

  /**
   * Get the histories database so we can query for the last timestamps.
   */
  protected BHistoryDatabase getHistoryDb()
  {
    BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    return historyService.getDatabase();
  }

  /**
   * Update telemetry IDs for all exported histories if they have not already been assigned,
   * then assess backfill needs (and start it if it is determined to be needed).
   *
   * Note that any query to the history database is blocking.
   *
   * @return A future that will complete when backfill set up has completed (or in the case
   * where a backfill is not needed, will complete immediately).
   */
  protected CompletableFuture<Void> doUpdateCloudIdsAndBackfill()
  {
    updateCloudIdsFromAllHistoryExports();

    final CompletableFuture<Void> resultFuture;
    if (needBackfill())
    {
      resultFuture =
        createBackfill()
          .whenComplete((result, err) ->
          {
            if (err != null)
            {
              log.log(Level.FINE, "Backfill failed during doUpdateCloudIdsAndBackfill", err);
            }
          });
    }
    else
    {
      resultFuture = CompletableFuture.completedFuture(null);
    }
    return resultFuture;
  }

  protected void doUpdateCloudIdsAndBackfillAsync()
  {
    // call doUpdateCloudIdsAndBackfill in the background
    scheduler.execute(this::doUpdateCloudIdsAndBackfill);
  }

  /**
   * Determine how many records are queued up to be sent/uploaded. This
   * will be done against each enabled Export Config - if the unsent records
   * exceed the backfill threshold, or are older than the backfill age date,
   * a backfill will be done.
   *
   * This method must be called in the context of a thread pool, it may take a long time
   * to query each history for how many records exist beyond the last timestamp sent.
   * Once it is determined that a backfill is needed, it will return.
   *
   * @return True if a backfill is needed, false otherwise.
   */
  protected boolean needBackfill()
  {
    boolean error = false;

    if (!isOperational())
    {
      log.warning("Histories channel cannot check if a backfill is needed as it is not operational");
      return false;
    }
    if (!BHistoryChannelState.checkingBackfill.equals(state))
    {
      log.finer(() -> String.format("in needBackfill with state %s", state.getDisplayTag(null)));
      return false;
    }

    final BVector lastSentTimes = getLastRecordSentTimes();

    final BHistoryDatabase historyDb = getHistoryDb();

    if (historyDb == null)
    {
      log.warning("Unable to get histories database to assess the need for backfill.");
      return false;
    }

    final BIHistoryChannelConfig channelConfig = ((BIHistoryChannelConfig)getChannelConfig());
    channelConfig.setBackfillStatus(lex.getText("history.backfill.calculating"));

    int recordCount = 0;

    log.info("Determining if a history backfill is needed");

    updateBackfill.set(true);
    BAbsTime start = BAbsTime.now();

    // any unsent record older than this date requires a backfill
    final BAbsTime recordAgeThreshold = channelConfig.getBackfillRecordAgeDate();
    final int recordCountThreshold = channelConfig.getBackfillRecordThreshold();
    final Set<BCloudHistoryExportConfig> disabledConfigs = new HashSet<>();

    try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
    {
      BCloudHistoryExportConfig[] configs = getExports().getChildren(BCloudHistoryExportConfig.class);
      // repeat the check while a config has been enabled in the meantime
      while (updateBackfill.getAndSet(false))
      {
        // count the unsent records of the enabled exports; disabled configs are kept for a recheck
        for (BCloudHistoryExportConfig config : configs)
        {
          if (config.getEnabled())
          {
            for (BHistoryId historyId : config.getHistoryIdSet())
            {
              if (BHistoryChannelState.identifying.equals(state))
              {
                // need to wait for cloudIds to be reassigned, backfill will be run again
                log.finer("state changed to pending, ending backfill check.");
                return false;
              }
              // skip histories without a cloudId
              if (telemIdsByHistoryId.get(historyId) == null)
              {
                continue;
              }

              // iterate through the appropriate records from each history to count them
              try
              {
                BITable<BHistoryRecord> table = getHistoryTable(lastSentTimes, conn, historyId);

                try (TableCursor<BHistoryRecord> cursor = table.cursor())
                {
                  while (cursor.next())
                  {
                    BHistoryRecord record = cursor.get();

                    if (recordAgeThreshold.isAfter(record.getTimestamp()))
                    {
                      // if the record age exceeds the threshold date/time, return true
                      log.info("A history backfill is needed as the records exceed the max age for the backfill threshold");
                      setBackfillState(start);
                      return true;
                    }

                    recordCount++; // sum the number of updates
                  }
                }

                if (recordCount > recordCountThreshold)
                {
                  log.info("A history backfill is needed as the number of records exceeds the backfill threshold");
                  setBackfillState(start);
                  return true;
                }
              }
              catch (HistoryException ex)
              {
                error = true;
                channelConfig.setBackfillStatus(lex.getText("history.backfill.failed",
                                                            new Object[] { BAbsTime.now().encodeToString() }));
                log.log(Level.INFO,
                                  "Error counting history records for " + historyId.encodeToString(),
                                  log.isLoggable(Level.FINE) ? ex : null);
              }
            }
          }
          else
          {
            disabledConfigs.add(config);
          }
        }

        // reset configs for next iteration to recheck disabled configs
        if (updateBackfill.get())
        {
          configs = disabledConfigs.toArray(HISTORY_EXPORT_CONFIGS);
        }
      }
    }

    if (!error)
    {
      log.info(String.format("A history backfill is not needed as there are %d pending records, which is " +
                                 "less than the backfill threshold of %d records.", recordCount, recordCountThreshold));

      channelConfig.setBackfillStatus(lex.getText("history.backfill.notNeeded",
                                                  new Object[] { BAbsTime.now().encodeToString() }));
    }

    log.fine(() -> "needBackfill finished in " + (BAbsTime.now().getMillis() - start.getMillis()) + "ms");

    stateLock.lock();
    try
    {
      setState(BHistoryChannelState.normal);
    }
    finally
    {
      stateLock.unlock();
    }
    return false;
  }

  private void setBackfillState(BAbsTime start)
  {
    log.fine(() -> "needBackfill finished in " + (BAbsTime.now().getMillis() - start.getMillis()) + "ms");

    stateLock.lock();
    try
    {
      setState(BHistoryChannelState.backfilling);
    }
    finally
    {
      stateLock.unlock();
    }
  }

  /**
   * Start creating the backfill files and queuing
   * up the backfill messages so they can be processed in the background.
   *
   * No lock should be held at the time this is called, this may take
   * an unknown amount of time to complete.
   *
   * @return future indicating completion of backfill in queue
   */
  protected CompletableFuture<Void> createBackfill()
  {
    CompletableFuture<Void> resultFuture = new CompletableFuture<>();

    final BChannelConfig config = getChannelConfig();
    if (!isOperational())
    {
      ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.failed",
                                                                     new Object[] { BAbsTime.now().encodeToString() }));
      log.warning("Histories channel cannot create backfill as it is not operational");
      resultFuture.completeExceptionally(new Exception("Histories channel cannot create backfill as it is not operational"));
      return resultFuture;
    }

    final BVector lastSentTimes = getLastRecordSentTimes();

    final BHistoryDatabase historyDb = getHistoryDb();
    if (historyDb == null)
    {
      ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.failed",
                                                                     new Object[] { BAbsTime.now().encodeToString() }));
      log.warning("need backfill: unable to get history db.");
      resultFuture.completeExceptionally(new Exception("unable to get history db"));
      return resultFuture;
    }

    final Optional<FileUploader> optUploader =
      getConnectionService().flatMap((c) -> c.getFileUploader(this));

    if (!optUploader.isPresent())
    {
      ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.failed",
                                                                     new Object[] { BAbsTime.now().encodeToString() }));
      log.warning("need backfill: unable to get file uploader.");
      resultFuture.completeExceptionally(new Exception("unable to get file uploader"));
      return resultFuture;
    }

    final FileUploader uploader = optUploader.get();

    final BAbstractTransport transport = config.getTransport(ISendBulkHistoriesHandler.getOperationId());
    final BAbstractCloudLinkHandlerFactory msgFactory =
      getConnectionService()
        .map((cs) -> (BCloudConnectionService)cs)
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    final List<CompletableFuture<Void>> futureList = new ArrayList<>();

    log.info("Performing history records backfill. It may take a while to upload all the records. Wait for the backfill to complete.");

    try (ISendBulkHistoriesHandler messageHandler = msgFactory.getMessageHandler(ISendBulkHistoriesHandler.class, config))
    {
      // Iterate through each config: for each config, for each history, for
      // each record in the history, add it as a message op; update maps as a message file completes
      final String systemId = ((BIHistoryChannelConfig)config).getSystemId();
      Map<BHistoryId, BAbsTime> lastTimes = new HashMap<>();

      try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
      {
        BCloudHistoryExportConfig[] exports = getExports().getChildren(BCloudHistoryExportConfig.class);
        for (BCloudHistoryExportConfig export : exports)
        {
          // exclude disabled exports from backfill
          if (!export.getEnabled())
          {
            continue;
          }
          ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.creating.start",
                                                                         new Object[] { export.getName() }));

          log.info(String.format("Processing export config %s for history backfill", export.getName()));
          int currentHistoryIdNumber = 0;

          Set<BHistoryId> historyIdSet = export.getHistoryIdSet();
          for (BHistoryId historyId : historyIdSet)
          {
            currentHistoryIdNumber++;
            if ((currentHistoryIdNumber % BULK_HISTORY_LOG_FREQUENCY) == 0)
            {
              int finalCurrentHistoryIdNumber = currentHistoryIdNumber;
              log.finest(() -> String.format("Processing history %d of %d for export config %s backfill",
                         finalCurrentHistoryIdNumber,
                          historyIdSet.size(),
                          export.getName()));
            }
            String cloudId = telemIdsByHistoryId.get(historyId);
            if (cloudId == null)
            {
              continue;
            }
            BITable<BHistoryRecord> table = getHistoryTable(lastSentTimes, conn, historyId);

            try
            {
              TableCursor<BHistoryRecord> cursor = table.cursor();
              BAbsTime lastTimestamp = BAbsTime.DEFAULT;
              for (BHistoryRecord rec : cursor)
              {
                HistoryItem item = new HistoryItem(systemId, historyId, rec);
                lastTimestamp = rec.getTimestamp();
                // send the file once it reaches the max message size
                int fileSize = messageHandler.add(new HistoryItemWrapper(item, cloudId));
                if (fileSize >= config.getMaxMessageSize(ISendBulkHistoriesHandler.getOperationId()))
                {
                  lastTimes.put(historyId, lastTimestamp);
                  futureList.add(sendBulkHistoryFile(messageHandler, uploader, lastTimes, false));
                  lastTimes = new HashMap<>();
                }
              }
              cursor.close();
              lastTimes.put(historyId, lastTimestamp);
            }
            catch (HistoryException ex)
            {
              log.log(Level.INFO,
                                "Error backfilling history records for " + historyId.toString(),
                                log.isLoggable(Level.FINE) ? ex : null);
            }
          }

          ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.creating.finish",
                                                                         new Object[] { export.getName() }));

          log.info(String.format("Finished processing export config %s for history backfill", export.getName()));
        }
        if (messageHandler.hasData())
        {
          futureList.add(sendBulkHistoryFile(messageHandler, uploader, lastTimes, true));
        }
      }
    }
    catch (Exception e)
    {
      futureList.forEach((f) -> f.cancel(true));
      futureList.clear();
      CompletableFuture<Void> extFut = new CompletableFuture<>();
      extFut.completeExceptionally(e);
      futureList.add(extFut);
    }

    // the last sent times are updated as each file completes
    ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.uploading"));

    resultFuture = CompletableFuture.allOf(futureList.toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY));
    resultFuture.whenComplete((result, err) ->
    {
      if (err != null)
      {
        ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.failed",
                                                                       new Object[] {BAbsTime.now().encodeToString()}));
        log.log(Level.WARNING, "History records backfill failed", log.isLoggable(Level.FINE) ? err : null);
      }
      else
      {
        ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.completed",
                                                                       new Object[] {BAbsTime.now().encodeToString()}));
        log.info("History records backfill completed successfully");
      }

      stateLock.lock();
      try
      {
        if (err != null && !backfillError)
        {
          // backfill errored the first time through, it is likely some transient error; try again after doing a cloudIds update
          backfillError = true;
          setState(BHistoryChannelState.checkingBackfill);
          stateLock.unlock();  // update cloudIds and restart backfill, can take long, we don't want to hold the lock
          doUpdateCloudIdsAndBackfillAsync();
        }
        else
        {
          backfillError = false;
          if (BHistoryChannelState.backfillingIdentifying.equals(state))
          {
            setState(BHistoryChannelState.identifying);
          }
          else if (BHistoryChannelState.backfillingNeedsCheck.equals(state))
          {
            setState(BHistoryChannelState.checkingBackfill);
            stateLock.unlock();  // update cloudIds and restart backfill, can take long, we don't want to hold the lock
            doUpdateCloudIdsAndBackfillAsync();
          }
          else if (BHistoryChannelState.backfilling.equals(state))
          {
            setState(BHistoryChannelState.normal);
          }
          else
          {
            log.fine("backfill completed while in unexpected state " + state.getTag());
          }
        }
      }
      finally
      {
        if (stateLock.isHeldByCurrentThread())
        {
          stateLock.unlock();
        }
      }
    });

    // return a future that we are done queuing up the back fill
    return resultFuture;
  }

  /**
   * Retrieve a table that contains all unsent records for a particular history.
   *
   * The last timestamp is obtained from the local maps for last sent times.
   */
  private static BITable<BHistoryRecord> getHistoryTable(BVector lastSentTimes,
                                                         HistoryDatabaseConnection conn, BHistoryId historyId)
  {
    BValue value = lastSentTimes.get(EscUtil.slot.escape(historyId.encodeToString()));
    // get the records since the last timestamp; without a stored timestamp the default time is used
    BAbsTime lastTs = BAbsTime.DEFAULT;
    if (value instanceof BAbsTime)
    {
      lastTs = (BAbsTime)value;
    }
    BIHistory history = conn.getHistory(historyId);
    // do not send a record that may have already been sent; so get the records with a timestamp just after
    // the last sent timestamp
    return conn.timeQuery(history, lastTs.add(BRelTime.make(1L)), null);
  }

  /**
   * Queue a file to be sent via bulk history transfer.
   *
   * @param fileLastTimes the last times contained within this file
   * @param isFinal indicates whether or not this is the final file to send
   *
   * @return a future that will complete when the bulk transfer process has
   *  completed and the lastSentTimes map is updated
   */
  private CompletableFuture<Void> sendBulkHistoryFile(ISendBulkHistoriesHandler messageHandler,
                                                      FileUploader uploader,
                                                      Map<BHistoryId, BAbsTime> fileLastTimes,
                                                      boolean isFinal)
  {
    // this future will complete when the SendBulkHistories message is responded to with a success or failure
    final CompletableFuture<SendHistoriesResult> channelFuture = new CompletableFuture<>();

    if (!isOperational())
    {
      log.fine("Histories channel cannot send bulk history file because it is not operational");
      CompletableFuture<Void> lastSentTimesUpdated = new CompletableFuture<>();
      lastSentTimesUpdated.completeExceptionally(new RuntimeException("Histories channel cannot send bulk history file because it is not operational"));
      return lastSentTimesUpdated;
    }

    final IMessage msg = messageHandler.toMessage(isFinal);
    final CompletableFuture<Void> lastSentTimesUpdated;
    if (msg == null)
    {
      // no more messages exist to be sent
      messageHandler.getFuture(channelFuture, msg);
      lastSentTimesUpdated = updateLastSentTimesWhenComplete(fileLastTimes, channelFuture);
    }
    else if (msg instanceof FileUploadRequest)
    {
      final CompletableFuture<IMessageResponse> messageFuture = messageHandler.getFuture(channelFuture, msg);
      lastSentTimesUpdated = updateLastSentTimesWhenComplete(fileLastTimes, channelFuture);

      log.finer(() -> String.format("Uploading history backfill file  %s", ((FileUploadRequest)msg).getFileName()));

      // also set up a future upload request to process this file; once the file is uploaded
      // the response future will be completed
      uploader.upload((FileUploadRequest)msg).whenComplete((result, err) ->
      {
        if (err != null)
        {
          messageFuture.completeExceptionally(err);
        }
        else
        {
          messageFuture.complete(null);
        }
      });
    }
    else
    {
      // the upload request message could not be created
      lastSentTimesUpdated = new CompletableFuture<>();
      lastSentTimesUpdated.completeExceptionally(new Exception("Unable to generate upload request."));
    }

    return lastSentTimesUpdated;
  }

  private CompletableFuture<Void> updateLastSentTimesWhenComplete(Map<BHistoryId, BAbsTime> fileLastTimes,
                                                                  CompletableFuture<SendHistoriesResult> future)
  {
    final CompletableFuture<Void> lastSentTimesUpdated = new CompletableFuture<>();
    future.whenComplete(((result, err) ->
    {
      if (err != null)
      {
        lastSentTimesUpdated.completeExceptionally(err);
      }
      else
      {
        final BVector lastSentTimes = getLastRecordSentTimes();

        for (Map.Entry<BHistoryId, BAbsTime> ltEntry : fileLastTimes.entrySet())
        {
          // update last sent times map
          final String key = EscUtil.slot.escape(ltEntry.getKey().encodeToString());
          if (lastSentTimes.getSlot(key) == null)
          {
            lastSentTimes.add(key, ltEntry.getValue());
          }
          else if (lastSentTimes.get(key).as(BAbsTime.class).getMillis() < ltEntry.getValue().getMillis())
          {
            lastSentTimes.set(key, ltEntry.getValue());
          }
        }

        // the last times for every history have been updated
        lastSentTimesUpdated.complete(null);
      }
    }));

    return lastSentTimesUpdated;
  }

  public CompletableFuture<Integer> sendHistoriesFailureMessage(String errorMessage)
  {
    final CompletableFuture<Integer> result = new CompletableFuture<>();
    result.completeExceptionally(new Exception(errorMessage));
    return result;
  }

  private void registerCallbacks()
  {
    getConnectionService().ifPresent(ccs ->
    {
      ccs.getCloudIdManager().registerCallbacks(this);
      linkTo(ccs.getCloudIdManager(), BCloudIdManager.newCloudIdsAssigned, cloudIdsUpdated);
    });

    final BAbstractTransport transport = getChannelConfig().getTransport(ISendHistoriesHandler.getOperationId());
    if (transport instanceof BAbstractConnectedTransport)
    {
      BAbstractConnectedTransport connectedTransport = (BAbstractConnectedTransport) transport;
      connectedTransport.addConnectionCallback(this);
    }
  }

  ////////////////////////////////////////////////////////////////
  // IConnectionCallback Implementation
  ////////////////////////////////////////////////////////////////

  @Override
  public void onConnect()
  {
    // if we have been disconnected for a period time, re run the backfill check
    stateLock.lock();
    try
    {
      if (disconnectTime != null)
      {
        final long disconnectMillis = BAbsTime.now().getMillis() - disconnectTime.getMillis();
        disconnectTime = null;

        final BIHistoryChannelConfig channelConfig = (BIHistoryChannelConfig)getChannelConfig();
        if (disconnectMillis > channelConfig.getBackfillReconnectMinTime().getMillis() &&
            isOperational() && BHistoryChannelState.normal.equals(state))
        {
          setState(BHistoryChannelState.checkingBackfill);
          // kick off the backfill asynchronously
          stateLock.unlock(); // do not want to hold the stateLock while waiting for backfill check
          doUpdateCloudIdsAndBackfillAsync();
        }
      }
    }
    finally
    {
      if (stateLock.isHeldByCurrentThread())
      {
        stateLock.unlock();
      }
    }
  }

  @Override
  public void onDisconnect()
  {
    // remember when the connection was first lost
    if (disconnectTime == null)
    {
      disconnectTime = BAbsTime.now();
    }
  }

  ////////////////////////////////////////////////////////////////
  // IIdentityManagementCallbacks Implementation
  ////////////////////////////////////////////////////////////////
  @Override
  public void beginNewIds()
  {
    stateLock.lock();
    try
    {
      switch (state.getOrdinal())
      {
        case 3, 7 ->
          setState(BHistoryChannelState.identifying);
        case 4, 6 ->
          setState(BHistoryChannelState.backfillingIdentifying);
        default -> {}
      }
    }
    finally
    {
      stateLock.unlock();
    }
  }

  @Override
  public void historyRenamed(BHistoryId oldHistoryId, BHistoryId newHistoryId)
  {
    // the last sent time follows the history
    Property lastSent = getLastRecordSentTimes().getProperty(EscUtil.slot.escape(oldHistoryId.encodeToString()));
    if (lastSent != null) getLastRecordSentTimes().rename(lastSent, EscUtil.slot.escape(newHistoryId.encodeToString()));
  }

  private void setState(BHistoryChannelState newState)
  {
    if (!stateLock.isHeldByCurrentThread())
    {
      log.config(()->String.format(
          "attempting to set state without lock old state %s, new state %s", state.getTag(), newState.getTag()));
      return;
    }

    log.finer(()-> String.format(
        "setting state from %s to %s", state.getTag(), newState.getTag()));

    // Set the state and set the displayed version
    state = newState;
    setDisplayState(state.getDisplayTag(null));
  }

  ////////////////////////////////////////////////////////////////
  // Spy
  ////////////////////////////////////////////////////////////////

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("BHistoriesChannel");
    out.prop("timestampsInitialized", timestampsInitialized);
    stateLock.lock();
    try
    {
      out.prop("backfillError", backfillError);
    }
    finally
    {
      if (stateLock.isHeldByCurrentThread())
      {
        stateLock.unlock();
      }
    }
    out.prop("initRetries", initRetries);
    out.prop("scheduler", scheduler);
    out.prop("disconnectTime", disconnectTime);
    out.prop("state", state);
    out.prop("updateBackfill", updateBackfill);

    out.prop("historyIdsByTelemId Map size", historyIdsByTelemId.size());
    out.prop("telemIdsByHistoryId Map size", telemIdsByHistoryId.size());

    out.endProps();

    super.spy(out);

    out.startProps("History and Telemetry Mapping Tables");
    out.trTitle("History IDs by Telemetry ID Map", 2);
    historyIdsByTelemId.forEach(out::prop);
    out.trTitle("Telemetry IDs by History ID Map", 2);
    telemIdsByHistoryId.forEach(out::prop);
    out.endProps();
  }

  ////////////////////////////////////////////////////////////////
  // Class Members
  ////////////////////////////////////////////////////////////////

  // state attributes
  private boolean timestampsInitialized;
  private boolean backfillError;
  protected volatile CompletableFuture<Void> timestampInitializationFuture;
  private int initRetries;
  private ScheduledExecutorService scheduler;
  private BAbsTime disconnectTime;
  private volatile BHistoryChannelState state = BHistoryChannelState.checkingBackfill;
  private static final ReentrantLock stateLock = new ReentrantLock();
  private final AtomicBoolean updateBackfill = new AtomicBoolean(false);

  // history data
  public static final BCloudHistoryExportConfig[] HISTORY_EXPORT_CONFIGS = new BCloudHistoryExportConfig[0];
  private Map<BHistoryId, String> telemIdsByHistoryId;
  private Map<String, BHistoryId> historyIdsByTelemId;
  private final Object updateTelemetryIdsSyncObject = new Object();

  // logging
  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
  private static final Logger liclog = Logger.getLogger("cloudLink.license");
  private static final Logger licdbg = Logger.getLogger("cloudLink.license.debug");

  // constants
  private static final int MAX_INIT_RETRIES = 5;
  private static final long RETRY_DELAY = 5000;
  private static final int BULK_HISTORY_LOG_FREQUENCY = 1000;
  private static final String NO_DATA = "No data supplied";
  private static final String SEND_HISTORIES_ERROR = "Could not send histories";
  private static final String GET_LAST_TIMESTAMPS_ERROR = "Could not get last timestamps";
  private static final String GET_HISTORIES_ERROR = "Could not get histories";
}
