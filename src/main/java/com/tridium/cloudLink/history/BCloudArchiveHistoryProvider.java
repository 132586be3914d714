package com.tridium.cloudLink.history;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.util.MergedListsView;
import com.tridium.collection.BListTable;
import com.tridium.util.EscUtil;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.history.db.BArchiveHistoryProvider;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Queries archived history data from the cloud data store, caching the results.
 */
@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "maxArchiveResultsPerQuery",
      type="int",
      defaultValue = "5000",
      facets = @Facet(name = "BFacets.MIN", value = "1"),
      override = true
    ),
    @NiagaraProperty(
      name = "cloudConnectionService",
      type = "BOrd",
      defaultValue = "BOrd.NULL",
      flags = 7,
      facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:Component\")")
    ),
    @NiagaraProperty(
      name = "historyChannel",
      type = "BOrd",
      defaultValue = "BOrd.NULL",
      facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"cloudLink:HistoriesChannel\")")
    ),
    @NiagaraProperty(
      name = "historyArchiveCache",
      type = "BHistoryArchiveCache",
      defaultValue = "new BHistoryArchiveCache()"
    )
  }
)
public class BCloudArchiveHistoryProvider
  extends BArchiveHistoryProvider
{

  ////////////////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////////////////

  private BHistoriesChannel historyChannelInstance;

  ////////////////////////////////////////////////////////////////////////////
  // ArchiveHistoryProvider Overrides
  ////////////////////////////////////////////////////////////////////////////
  
  @Override
  public boolean isLikelyToContainArchivedHistory(BHistoryConfig historyConfig, Context cx)
  {
    resolveChannel();

    if (!isOperational())
    {
      return false;
    }
    else if (historyChannelInstance == null || !historyChannelInstance.isOperational())
    {
      log.warning("Histories channel is not operational");
      return false;
    }
    else
    {
      String historyId = EscUtil.slot.escape(historyConfig.getId().encodeToString());
      return historyChannelInstance.getLastRecordSentTimes().getSlot(historyId) != null;
    }
  }
  
  @Override
  protected Optional<Cursor<BHistoryRecord>> doTimeQuery(BHistoryConfig historyConfig, 
                                                         BAbsTime startTime, 
                                                         BAbsTime endTime,
                                                         boolean reverse, 
                                                         int limit, 
                                                         Context cx)
  {
    log.finest(() -> String.format("Querying cloud archive history provider with parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
                                   historyConfig.getId().toString(),
                                   startTime.encodeToString(),
                                   endTime.encodeToString(),
                                   reverse,
                                   limit));

    BHistoryArchiveCache cache = getHistoryArchiveCache();
    synchronized (cache.getSyncObject())
    {
      if (!cache.hasEntry(historyConfig.getId(), startTime, endTime, reverse, limit))
      {
        if (cache.hasPartialEntry(historyConfig.getId(), startTime, endTime, reverse))
        {
          Optional<HistoryArchiveCacheEntry> maybePartialEntry = cache.getEntry(
              historyConfig.getId(),
              startTime,
              endTime,
              reverse,
              limit);

          if (maybePartialEntry.isPresent())
          {
            HistoryArchiveCacheEntry partialEntry = maybePartialEntry.get();
            List<BHistoryRecord> cachedRecords = partialEntry.getRecords();
            BAbsTime lastCachedTime = cachedRecords.get(cachedRecords.size() - 1).getTimestamp();
            // the rest lies past the last cached record: after it, or before it for a reversed query
            BAbsTime newStartTime = reverse ? startTime : lastCachedTime.add(BRelTime.make(1));
            BAbsTime newEndTime = reverse ? lastCachedTime.add(BRelTime.make(-1)) : endTime;

            int numCachedRecords = partialEntry.getRecordCount();
            Optional<GetHistoriesResult.RecordsWithContext> maybeCloudData = queryCloudDataStore(historyConfig,
                                                                                                 newStartTime,
                                                                                                 newEndTime,
                                                                                                 reverse,
                                                                                                 limit - numCachedRecords,
                                                                                                 cx);
            if (!maybeCloudData.isPresent())
            {
              return Optional.of(partialEntry.getCursor());
            }

            // Merge the cloud data with the cached data into a single context
            GetHistoriesResult.RecordsWithContext cloudData = maybeCloudData.get();
            Context mergedContext = partialEntry.getCursor().getContext();
            try
            {
              BHistoryRecord preRecord = HistoryCursor.extractPreRecord(mergedContext.getFacets());
              BHistoryRecord postRecord = HistoryCursor.extractPostRecord(cloudData.getContext().getFacets());
              mergedContext = new BasicContext(mergedContext, HistoryCursor.makeBoundaryRecordFacets(preRecord, postRecord));
            }
            catch (IOException e)
            {
              // Fall back to no boundary record facets
              mergedContext = new BasicContext(mergedContext, BFacets.NULL);
            }
            mergedContext = GetHistoriesResult.makeHistoryQueryResultCountContext(
                mergedContext,
                cachedRecords.size() + cloudData.getRecords().size());

            MergedListsView<BHistoryRecord> mergedRecords = new MergedListsView<>(cachedRecords, mergedContext);
            mergedRecords.addList(cloudData.getRecords());

            cache.addEntry(historyConfig.getId(), startTime, endTime, reverse, limit, mergedRecords);
            return Optional.of(mergedRecords.getCursor());
          }
        }

        // The cache doesn't contain any data for this configID, within the given time range
        log.finest(() -> String.format("Cloud archive history provider found no entry in cache with parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
                                       historyConfig.getId().toString(),
                                       startTime.encodeToString(),
                                       endTime.encodeToString(),
                                       reverse,
                                       limit));

        // Query the cloud data store for this query
        Optional<GetHistoriesResult.RecordsWithContext> maybeCloudData = queryCloudDataStore(historyConfig,
                                                                                             startTime,
                                                                                             endTime,
                                                                                             reverse,
                                                                                             limit,
                                                                                             cx);
        if (!maybeCloudData.isPresent())
        {
          return Optional.empty();
        }

        GetHistoriesResult.RecordsWithContext cloudData = maybeCloudData.get();

        cache.addEntry(historyConfig.getId(),
                       startTime,
                       endTime,
                       reverse,
                       limit,
                       new MergedListsView<>(cloudData.getRecords(), cloudData.getContext()));

        return Optional.of(new BListTable(cloudData.getRecords(), cloudData.getContext()).cursor());
      }
      else
      {
        return cache.getEntry(historyConfig.getId(), startTime, endTime, reverse, limit)
            .map(entry -> entry.getCursor());
      }
    }
  }

  /**
   * Query the cloud data store for records of a history that has already been sent to it
   *
   * @param historyConfig the config associated with the records to get
   * @param startTime the start of the time range to search for historical records (inclusive)
   * @param endTime the end of the time range to search for historical records (inclusive)
   * @param reverse a flag representing whether the order of the records shall be reversed
   *                 (default is oldest to newest)
   * @param limit the maximum number of records to return for this query
   * @param cx the context to be passed in this request
   */
  protected Optional<GetHistoriesResult.RecordsWithContext> queryCloudDataStore(BHistoryConfig historyConfig,
                                                                                BAbsTime startTime,
                                                                                BAbsTime endTime,
                                                                                boolean reverse,
                                                                                int limit,
                                                                                Context cx)
  {
    resolveChannel();

    if (!isOperational())
    {
      return Optional.empty();
    }
    else if (historyChannelInstance == null || !historyChannelInstance.isOperational())
    {
      log.warning("Histories channel is not operational");
      return Optional.empty();
    }
    else
    {
      BValue time = historyChannelInstance.getLastRecordSentTimes().get(EscUtil.slot.escape(historyConfig.getId().encodeToString()));

      if (time != null && time.as(BAbsTime.class) != BAbsTime.NULL)
      {
        log.finest(() -> String.format("Cloud archive history provider querying cloud date store with parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
                                       historyConfig.getId().toString(),
                                       startTime.encodeToString(),
                                       endTime.encodeToString(),
                                       reverse,
                                       limit));

        GetHistoriesResult.RecordsWithContext histories = historyChannelInstance.getHistories(
            historyConfig.getId(),
            startTime,
            endTime,
            reverse,
            limit,
            false,
            false);
        return Optional.ofNullable(histories);
      }
      else
      {
        log.finest(() -> String.format("Skipping cloud data store query for id %s as it has never been sent to cloud data store", historyConfig.getId()));
        return Optional.empty();
      }
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  // Lifecycle Methods
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Resolve the histories channel, removing this provider if a set channel cannot be resolved.
   */
  @Override
  public void started()
  {
    // If the channel cannot be resolved something is broken in the
    // parent client and we need to clean up.
    if (resolveChannel() || getHistoryChannel() == BOrd.NULL)
    {
      return;
    }

    cleanupSelf();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    if (!isRunning()) return;

    if (p.equals(historyChannel))
    {
      resolveChannel();
    }
  }

  /**
   * Check to see if we have a resolvable channel is set. If set verify
   * it points to a HistoriesChannel. Set the fault cause if we can't connect.
   *
   * If no channel is set try to find a channel with the default name
   * of "History". Update the slot if we find one.
   *
   * @return true if found or already set.
   */
  public boolean resolveChannel()
  {
    BOrd channelOrd = getHistoryChannel();
    if (channelOrd.equivalent(BOrd.NULL))
    {
      try
      {
        BOrd serviceOrd = getCloudConnectionService();
        if (!serviceOrd.equivalent(BOrd.NULL))
        {
          BCloudConnectionService ccs = (BCloudConnectionService) serviceOrd.resolve().get();
          historyChannelInstance = (BHistoriesChannel) ccs.getChannel("History");
          if (historyChannelInstance != null)
          {
            setHistoryChannel(historyChannelInstance.getOrdInSession());
            if (!ccs.isOperational())
            {
                setStatus(BStatus.fault);
                setFaultCause(lexicon.getText("cloudConnectionServiceFault"));
            }
            else if (!historyChannelInstance.isOperational())
            {
                setStatus(BStatus.fault);
                setFaultCause(lexicon.getText("history.channel.fault"));
            }
            else
            {
                setStatus(BStatus.ok);
                setFaultCause("");
            }
            return true;
          }
        }

        setStatus(BStatus.fault);
        setFaultCause(lexicon.getText("history.channel.notfound"));
        return false;
      }
      catch (UnresolvedException | SyntaxException | UnknownSchemeException | ClassCastException e)
      {
        log.warning(() -> String.format("Cannot resolve Cloud Connection Service: %s", e.getMessage()));
        setStatus(BStatus.fault);
        setFaultCause(lexicon.getText("cloudConnectionServiceFault"));
        historyChannelInstance = null;
      }

    }
    else
    {
      try
      {
        BObject target = channelOrd.resolve().get();
        if (!(target instanceof BHistoriesChannel)) return false;
        historyChannelInstance = (BHistoriesChannel) target;

        if (!historyChannelInstance.isOperational())
        {
          setStatus(BStatus.fault);
          setFaultCause(lexicon.getText("history.channel.fault"));
        }
        else
        {
          setStatus(BStatus.ok);
          setFaultCause("");
        }
        return true;
      }
      catch (UnresolvedException | SyntaxException | UnknownSchemeException | NullOrdException e)
      {
        log.warning(() -> String.format("Cannot resolve history channel: %s", channelOrd.encodeToString()));
        setStatus(BStatus.fault);
        setFaultCause(lexicon.getText("history.channel.notfound", new Object[] {channelOrd.encodeToString()}));
        historyChannelInstance = null;
      }
    }
    return false;
  }

  /**
   * Remove this slot from its parent if it is a {@link BComponent}.
   */
  private void cleanupSelf()
  {
    BComplex parent = getParent();
    if (parent instanceof BComponent)
    {
      log.info("Cleaning up orphaned archive provider.");
      ((BComponent) parent).remove(getPropertyInParent());
    }
  }

  ////////////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////////////
  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
  private static final Lexicon lexicon = Lexicon.make(BCloudArchiveHistoryProvider.class);

  /* Generated Code */

  //region Property "maxArchiveResultsPerQuery"
  
  /**
   * Slot for the {@code maxArchiveResultsPerQuery} property.
   * The maximum number of results per archive query.
   * @see #getMaxArchiveResultsPerQuery
   * @see #setMaxArchiveResultsPerQuery
   */
  @Generated
  public static final Property maxArchiveResultsPerQuery = newProperty(0, 5000, BFacets.make("min",1));

  // endregion Property "maxArchiveResultsPerQuery"
  
  //region Property "cloudConnectionService"
  
  /**
   * Slot for the {@code cloudConnectionService} property.
   * Provides a convenience to search and initialize the history
   * channel Ord Property.
   * @see #getCloudConnectionService
   * @see #setCloudConnectionService
   */
  @Generated
  public static final Property cloudConnectionService = newProperty(7, BOrd.NULL, BFacets.make("targetType", BString.make("baja:Component")));
  
  /**
   * Get the {@code cloudConnectionService} property.
   * Provides a convenience to search and initialize the history
   * channel Ord Property.
   * @see #cloudConnectionService
   */
  @Generated
  public BOrd getCloudConnectionService() { return (BOrd)get(cloudConnectionService); }
  
  /**
   * Set the {@code cloudConnectionService} property.
   * Provides a convenience to search and initialize the history
   * channel Ord Property.
   * @see #cloudConnectionService
   */
  @Generated
  public void setCloudConnectionService(BOrd v) { set(cloudConnectionService, v, null); }
  
  //endregion Property "cloudConnectionService"
  
  //region Property "historyChannel"
  
  /**
   * Slot for the {@code historyChannel} property.
   * The histories channel used to query archived histories.
   * @see #getHistoryChannel
   * @see #setHistoryChannel
   */
  @Generated
  public static final Property historyChannel = newProperty(0, BOrd.NULL, BFacets.make("targetType", BString.make("cloudLink:HistoriesChannel")));
  
  /**
   * Get the {@code historyChannel} property.
   * The histories channel used to query archived histories.
   * @see #historyChannel
   */
  @Generated
  public BOrd getHistoryChannel() { return (BOrd)get(historyChannel); }
  
  /**
   * Set the {@code historyChannel} property.
   * The histories channel used to query archived histories.
   * @see #historyChannel
   */
  @Generated
  public void setHistoryChannel(BOrd v) { set(historyChannel, v, null); }
  
  //endregion Property "historyChannel"
  
  //region Property "historyArchiveCache"
  
  /**
   * Slot for the {@code historyArchiveCache} property.
   * Cache for storing recently-queried or expensive-to-query history entries,
   * in order to reduce overall load on the cloud data store.
   * @see #getHistoryArchiveCache
   * @see #setHistoryArchiveCache
   */
  @Generated
  public static final Property historyArchiveCache = newProperty(0, new BHistoryArchiveCache(), null);
  
  /**
   * Get the {@code historyArchiveCache} property.
   * Cache for storing recently-queried or expensive-to-query history entries,
   * in order to reduce overall load on the cloud data store.
   * @see #historyArchiveCache
   */
  @Generated
  public BHistoryArchiveCache getHistoryArchiveCache() { return (BHistoryArchiveCache)get(historyArchiveCache); }
  
  /**
   * Set the {@code historyArchiveCache} property.
   * Cache for storing recently-queried or expensive-to-query history entries,
   * in order to reduce overall load on the cloud data store.
   * @see #historyArchiveCache
   */
  @Generated
  public void setHistoryArchiveCache(BHistoryArchiveCache v) { set(historyArchiveCache, v, null); }
  
  //endregion Property "historyArchiveCache"
  
  //region Type
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudArchiveHistoryProvider.class);
  
  //endregion Type

}
