package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.util.MergedListsView;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;

/**
 * BHistoryArchiveCache acts as a cache for record data retrieved from the HistoryArchive. It uses a LinkedHashMap
 * to maintain the insertion order of the cache as well as for performance. It will evict the least recently used entry
 * as well as having a background thread that will remove any entry that hasn't been queried within the timeToLive.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name  = "currentRecordCount",
    type  = "int",
    defaultValue = "0",
    flags = 7
  ),
  @NiagaraProperty(
    name  = "maxRecordCount",
    type  = "int",
    defaultValue = "12000",
    facets = @Facet(name = "BFacets.MIN", value = "1")
  ),
  @NiagaraProperty(
    name  = "timeToLive",
    type  = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(60)",
    facets = @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(15)")
  ),
})
@NiagaraAction(
  name  = "clearCache",
  flags = 256
)
public class BHistoryArchiveCache extends BComponent {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "currentRecordCount"

  /**
   * Slot for the {@code currentRecordCount} property.
   * The running tally of current records in the cache.
   * @see #getCurrentRecordCount
   * @see #setCurrentRecordCount
   */
  @Generated
  public static final Property currentRecordCount = newProperty(7, 0, null);

  /**
   * Get the {@code currentRecordCount} property.
   * The running tally of current records in the cache.
   * @see #currentRecordCount
   */
  @Generated
  public int getCurrentRecordCount() { return getInt(currentRecordCount); }

  /**
   * Set the {@code currentRecordCount} property.
   * The running tally of current records in the cache.
   * @see #currentRecordCount
   */
  @Generated
  public void setCurrentRecordCount(int v) { setInt(currentRecordCount, v, null); }

  //endregion Property "currentRecordCount"

  //region Property "maxRecordCount"

  /**
   * Slot for the {@code maxRecordCount} property.
   * Change this to limit the maximum record count allowed.
   * @see #getMaxRecordCount
   * @see #setMaxRecordCount
   */
  @Generated
  public static final Property maxRecordCount = newProperty(0, 12000, BFacets.make("min", 1));

  /**
   * Get the {@code maxRecordCount} property.
   * Change this to limit the maximum record count allowed.
   * @see #maxRecordCount
   */
  @Generated
  public int getMaxRecordCount() { return getInt(maxRecordCount); }

  /**
   * Set the {@code maxRecordCount} property.
   * Change this to limit the maximum record count allowed.
   * @see #maxRecordCount
   */
  @Generated
  public void setMaxRecordCount(int v) { setInt(maxRecordCount, v, null); }

  //endregion Property "maxRecordCount"

  //region Property "timeToLive"

  /**
   * Slot for the {@code timeToLive} property.
   * Change this to limit the amount of time an entry can live in the cache.
   * @see #getTimeToLive
   * @see #setTimeToLive
   */
  @Generated
  public static final Property timeToLive = newProperty(0, BRelTime.makeMinutes(60), BFacets.make("min", BRelTime.makeMinutes(15)));

  /**
   * Get the {@code timeToLive} property.
   * Change this to limit the amount of time an entry can live in the cache.
   * @see #timeToLive
   */
  @Generated
  public BRelTime getTimeToLive() { return (BRelTime)get(timeToLive); }

  /**
   * Set the {@code timeToLive} property.
   * Change this to limit the amount of time an entry can live in the cache.
   * @see #timeToLive
   */
  @Generated
  public void setTimeToLive(BRelTime v) { set(timeToLive, v, null); }

  //endregion Property "timeToLive"

  //region Action "clearCache"

  /**
   * Slot for the {@code clearCache} action.
   * @see #clearCache()
   */
  @Generated
  public static final Action clearCache = newAction(256, null);

  /**
   * Invoke the {@code clearCache} action.
   * @see #clearCache
   */
  @Generated
  public void clearCache() { invoke(clearCache, null, null); }

  //endregion Action "clearCache"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BHistoryArchiveCache.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  //////////////////////////////////////////////////////
  // Public APIs
  //////////////////////////////////////////////////////

  @Override
  public void started() throws Exception
  {
    super.started();
    // One thread dedicated to cleaning up stale entries.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor("cloudLink.history.historyArchiveCache.removeStaleCacheEntries", 2L, TimeUnit.MINUTES);
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if (property.equals(timeToLive))
    {
      synchronized (syncObject)
      {
        if (removeStaleEntriesSchedule != null)
        {
          removeStaleEntriesSchedule.cancel(false);
          removeStaleEntriesSchedule = executor.schedule(this::removeStaleEntries, 0L, TimeUnit.MILLISECONDS);
        }
      }
    }
    else if (property.equals(maxRecordCount))
    {
      synchronized (syncObject)
      {
        while (getCurrentRecordCount() > getMaxRecordCount())
          removeLRUEntry();
      }
    }
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();

    synchronized (syncObject)
    {
      if (removeStaleEntriesSchedule != null)
        removeStaleEntriesSchedule.cancel(true);
    }

    if (executor != null)
      executor.shutdownNow();
  }

  public Object getSyncObject()
  {
    return syncObject;
  }

  /**
   * @param id the history id
   * @param start the query start time
   * @param end the query end time
   * @param descending {@code true} if the records are sorted in descending order
   * @return {@code true} if the cache contains an entry that fully or partially covers the specified parameters.
   */
  public boolean hasPartialEntry(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending)
  {
    HistoryArchiveCacheKey key = new HistoryArchiveCacheKey(id, start, end);

    synchronized (syncObject)
    {
      if (!cache.containsKey(key))
      {
        log.finest(() -> String.format("History archive cache did not find partial entry for parameters (id=%s, start=%s, end=%s, descending=%b)",
          id.toString(), start.encodeToString(), end.encodeToString(), descending));
        return false;
      }

      HistoryArchiveCacheEntry entry = cache.get(key);

      // If the entry's record limit is greater than the number of records it contains we know that both the start and end
      // filters were applied during retrieval and therefore the entry is allowed to represent partial data.
      if (entry.getRecordCount() < entry.getRecordLimit())
      {
        log.finest(() -> String.format("History archive cache found partial entry containing %d records for parameters (id=%s, start=%s, end=%s, descending=%b)",
          entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending));
        return true;
      }

      // If the descending flags match then the entry is an exact match for our partial query.
      if (descending == entry.getDescending())
      {
        log.finest(() -> String.format("History archive cache found partial entry containing %d records for parameters (id=%s, start=%s, end=%s, descending=%b)",
          entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending));
        return true;
      }

      log.finest(() -> String.format("History archive cache did not find partial entry for parameters (id=%s, start=%s, end=%s, descending=%b)",
        id.toString(), start.encodeToString(), end.encodeToString(), descending));
      return false;
    }
  }

  /**
   * @param id the history id
   * @param start the query start time
   * @param end the query end time
   * @param descending {@code true} if the records are sorted in descending order
   * @param limit the record limit
   * @return {@code true} if the cache contains an entry for the specified parameters.
   */
  public boolean hasEntry(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending, int limit)
  {
    HistoryArchiveCacheKey key = new HistoryArchiveCacheKey(id, start, end);

    synchronized (syncObject)
    {
      if (!cache.containsKey(key))
      {
        log.finest(() -> String.format("History archive cache did not find entry for parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
          id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
        return false;
      }

      HistoryArchiveCacheEntry entry = cache.get(key);

      // If the entry's record limit is greater than the number of records it contains we know that both the start and end
      // filters were applied during retrieval and therefore the entry is allowed to represent partial data.
      if (entry.getRecordCount() < entry.getRecordLimit())
      {
        log.finest(() -> String.format("History archive cache found entry containing %d records for parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
          entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
        return true;
      }

      // If the descending flags match and the cached limit is equal to or greater than the requested limit, we have a match.
      if (descending == entry.getDescending() && entry.getRecordLimit() >= limit)
      {
        log.finest(() -> String.format("History archive cache found entry containing %d records for parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
          entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
        return true;
      }

      log.finest(() -> String.format("History archive cache did not find entry for parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
        id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
      return false;
    }
  }

  public Optional<HistoryArchiveCacheEntry> getEntry(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending, int limit)
  {
    // Make the "hasPartialEntry" call, which indicates we are either exactly included or partially included
    // in the requested range of values. If we find a partial entry then we know the entry was (or can be)
    // reverse sorted if needed, therefore we do not need to check if hasEntry returned true.
    synchronized (syncObject)
    {
      if (!hasPartialEntry(id, start, end, descending))
        return Optional.empty();

      HistoryArchiveCacheKey key = new HistoryArchiveCacheKey(id, start, end);
      HistoryArchiveCacheEntry entry = cache.get(key);
      HistoryArchiveCacheEntry modifiedEntry = HistoryArchiveCacheEntry.makeModifiedEntry(entry, descending, limit);

      entry.setLastAccessedTime(BAbsTime.now());

      // Move the entry to the end of the map to track entry usage
      // r.e. the LeastRecentlyUsedEntry is first in the list.
      cache.remove(key);
      cache.put(key, entry);

      log.finest(() -> String.format("History archive cache retrieved entry containing %d records for parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
        entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
      return Optional.of(modifiedEntry);
    }
  }

  public void addEntry(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending, int limit,
                       MergedListsView<BHistoryRecord> records)
  {
    synchronized (syncObject)
    {
      // If there were no records in the cache up until this point but we're adding a new entry, then schedule a task to remove stale entries.
      if (getCurrentRecordCount() == 0)
      {
        long delay = Math.round(getTimeToLive().getMillis() / 10D);
        log.finest(() -> String.format("Scheduling history archive cache stale entry check in %d ms", delay));
        removeStaleEntriesSchedule = executor.schedule(this::removeStaleEntries, delay, TimeUnit.MILLISECONDS);
      }

      HistoryArchiveCacheKey key = new HistoryArchiveCacheKey(id, start, end);
      HistoryArchiveCacheEntry entry;

      if (records.size() > getMaxRecordCount())
      {
        // Get a subview of records instead of a computing a sublist since we may need the records in the cursor context.

        // First we need to set the post record on the cursor context r.e. when we iterate over the records they are only
        // from the subView, but if we reach the end of the subView then we need to know what the real limit is.
        Context cursorContext = records.getCursor().getContext();
        Context limitedContext = Context.NULL;

        try
        {
          // The pre record may or may not exist depending on start.
          BHistoryRecord preRecord = HistoryCursor.extractPreRecord(cursorContext.getFacets());
          BHistoryRecord newPostRecord = records.get(getMaxRecordCount());
          limitedContext = new BasicContext(cursorContext, HistoryCursor.makeBoundaryRecordFacets(preRecord, newPostRecord));
        } catch (IOException e)
        {
          // Without boundary records the limited context stays Context.NULL.
        }

        // Set the actual query result count.
        limitedContext = GetHistoriesResult.makeHistoryQueryResultCountContext(limitedContext, getMaxRecordCount());

        // Finally set the context on the records view, since we will need it on the subView.
        records.setCursorContext(limitedContext);

        MergedListsView<BHistoryRecord> subview = records.subView(0, getMaxRecordCount());

        if (subview == null || subview.size() == 0)
        {
          log.config("subview contains no records.");
          return;
        }

        entry = new HistoryArchiveCacheEntry(id, start, end, descending, getMaxRecordCount(), subview, BAbsTime.now(), BAbsTime.now());
      }
      else
      {
        entry = new HistoryArchiveCacheEntry(id, start, end, descending, limit, records, BAbsTime.now(), BAbsTime.now());
      }

      // An entry replaced under the same key no longer counts.
      HistoryArchiveCacheEntry replaced = cache.remove(key);
      if (replaced != null) setCurrentRecordCount(getCurrentRecordCount() - replaced.getRecordCount());

      // Meant to keep the cache up to an acceptable size. It is possible that we have exceeded bounds here if someone
      // keeps setting the cache constraints to smaller and smaller values. In any event we need to keep going until
      // the incoming entry will fit.
      while (!entryWillFit(entry))
        removeLRUEntry();

      setCurrentRecordCount(getCurrentRecordCount() + entry.getRecordCount());
      cache.put(key, entry);

      log.finest(() -> String.format("History archive cache added entry containing %d records for parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
        entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
    }
  }

  public void doClearCache()
  {
    synchronized (syncObject)
    {
      setCurrentRecordCount(0);
      cache.clear();

      // The cache is empty, so the stale entry check can be turned off.
      if (removeStaleEntriesSchedule != null)
      {
        removeStaleEntriesSchedule.cancel(false);
        removeStaleEntriesSchedule = null;
      }
    }
  }

  protected boolean entryWillFit(HistoryArchiveCacheEntry entry)
  {
    synchronized (syncObject)
    {
      return getCurrentRecordCount() + entry.getRecordCount() <= getMaxRecordCount();
    }
  }

  /**
   * Removes the first entry in {@code cache}, which is the least recently used one.
   */
  protected void removeLRUEntry()
  {
    synchronized (syncObject)
    {
      Iterator<Map.Entry<HistoryArchiveCacheKey, HistoryArchiveCacheEntry>> it = cache.entrySet().iterator();
      Map.Entry<HistoryArchiveCacheKey, HistoryArchiveCacheEntry> mapEntry = it.next();
      setCurrentRecordCount(getCurrentRecordCount() - mapEntry.getValue().getRecordCount());
      it.remove();
    }
  }

  public void removeStaleEntries()
  {
    synchronized (syncObject)
    {
      try
      {
        Iterator<Map.Entry<HistoryArchiveCacheKey, HistoryArchiveCacheEntry>> it = cache.entrySet().iterator();

        while (it.hasNext())
        {
          Map.Entry<HistoryArchiveCacheKey, HistoryArchiveCacheEntry> mapEntry = it.next();
          BAbsTime lastAccessed = mapEntry.getValue().getLastAccessedTime();
          BAbsTime expiration = lastAccessed.add(getTimeToLive());

          if (BAbsTime.now().isAfter(expiration))
          {
            setCurrentRecordCount(getCurrentRecordCount() - mapEntry.getValue().getRecordCount());
            it.remove();
          }
        }
      }
      catch (Exception e)
      {
        log.log(Level.INFO, "Error occurred while looking for stale history archive cache entries", log.isLoggable(Level.FINE) ? e : null);
      }
      finally
      {
        if (getCurrentRecordCount() > 0)
        {
          if (removeStaleEntriesSchedule != null)
          {
            removeStaleEntriesSchedule.cancel(false);
            removeStaleEntriesSchedule = null;
          }

          long delay = Math.round(getTimeToLive().getMillis() / 10D);
          log.finest(() -> String.format("Scheduling history archive cache stale entry check in %d ms", delay));
          removeStaleEntriesSchedule = executor.schedule(this::removeStaleEntries, delay, TimeUnit.MILLISECONDS);
        }
        else
        {
          removeStaleEntriesSchedule = null;
        }
      }
    }
  }

  //////////////////////////////////////////////////////
  // Inner classes
  //////////////////////////////////////////////////////

  private static class HistoryArchiveCacheKey
  {
    // We are effectively used as immutable object
    @SuppressWarnings("FieldCanBeLocal")
    private final BHistoryId id;
    private final BAbsTime start;
    private final BAbsTime end;

    public HistoryArchiveCacheKey(BHistoryId id, BAbsTime start, BAbsTime end)
    {
      this.id = id;
      this.start = start;
      this.end = end;
    }

    @Override
    public boolean equals(Object other)
    {
      if (other == this)
        return true;

      if (other == null || other.getClass() != getClass())
        return false;

      HistoryArchiveCacheKey otherKey = (HistoryArchiveCacheKey)other;
      return id.equals(otherKey.id) && start.equals(otherKey.start) && end.equals(otherKey.end);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(id, start, end);
    }
  }

  //////////////////////////////////////////////////////
  // Member Variables
  //////////////////////////////////////////////////////

  // Accessed by multiple threads
  // Making it thread safe by making the thread-safe wrapper methods the only ones accessed except for those few
  // instances where synchronize blocks loops.
  private final Map<HistoryArchiveCacheKey, HistoryArchiveCacheEntry> cache = new LinkedHashMap<>();
  private ScheduledExecutorService executor;
  private ScheduledFuture<?> removeStaleEntriesSchedule;

  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
  private final Object syncObject = new Object();
}
