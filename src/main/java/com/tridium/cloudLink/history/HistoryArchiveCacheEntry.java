package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.util.MergedListsView;
import com.tridium.collection.BListTable;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * History archive cache entry class
 */
public final class HistoryArchiveCacheEntry
{

    /**
     * Constructor
     *
     * @param id history ID
     * @param start start time
     * @param end end time
     * @param descending direction of retrieval
     * @param limit maximum number of history records
     * @param records records in the archive entry
     * @param firstAccessed first accessed time
     * @param lastAccessed last accessed time
     */
    public HistoryArchiveCacheEntry(
        BHistoryId id, BAbsTime start, BAbsTime end, boolean descending, int limit,
        MergedListsView<BHistoryRecord> records, BAbsTime firstAccessed, BAbsTime lastAccessed)
    {
        // The merged view's lists are flattened into one list here, in list order. Only record
        // references are copied, not the records themselves.
        this.id = id;
        this.start = start;
        this.end = end;
        this.descending = descending;
        this.limit = limit;
        this.records = new LinkedList<>();
        for (List<BHistoryRecord> subRecords : records.getLists()) {
            this.records.addAll(subRecords);
        }
        this.firstAccessed = firstAccessed;
        this.lastAccessed = lastAccessed;
        // The cursor context is taken from the merged view's cursor and kept for every cursor this
        // entry hands out.
        cursorContext = new BasicContext(records.getCursor().getContext());
    }

    /**
     * Make a modified entry, given the requested direction and limits. 
     *
     * @param entry the existing entry
     * @param descending the requested direction
     * @param limit the requested limit
     *
     * @return a potentially modified copy of the supplied entry
     */
    public static HistoryArchiveCacheEntry makeModifiedEntry(
        HistoryArchiveCacheEntry entry, boolean descending, int limit)
    {
        BHistoryId id = entry.getHistoryId();
        BAbsTime start = entry.getStartTime();
        BAbsTime end = entry.getEndTime();
        // The limit can only shrink. An entry cached with limit 50 and asked for 100 keeps 50.
        int recordLimit = Math.min(limit, entry.getRecordLimit());
        BAbsTime firstAccessed = entry.getFirstAccessedTime();
        BAbsTime lastAccessed = entry.getLastAccessedTime();
        Context cursorContext = entry.cursorContext;

        // This is the number of records the new entry gets. With 100 cached records and limit 30
        // it is 30. A negative limit makes subList throw IndexOutOfBoundsException.
        int numRecordsToCopy = Math.min(limit, entry.getRecordCount());
        List<BHistoryRecord> records;
        if (descending == entry.getDescending()) {
            // Make a shallow copy of the sub list
            records = new LinkedList<>(entry.records.subList(0, numRecordsToCopy));
            try {
                // The boundary facets are only rewritten when the list is cut short. A full copy
                // in the same direction keeps the context as it is.
                if (cursorContext != null && numRecordsToCopy < entry.getRecordCount()) {
                    BHistoryRecord preRecord =
                        HistoryCursor.extractPreRecord(cursorContext.getFacets());
                    // The first record left out becomes the new post record. With 100 records and
                    // limit 30 that is index 30.
                    BHistoryRecord newPostRecord = entry.records.get(numRecordsToCopy);
                    // make new pre and post record facets for cursor
                    cursorContext =
                        new BasicContext(cursorContext,
                            HistoryCursor.makeBoundaryRecordFacets(preRecord, newPostRecord));
                }
            }
            catch (IOException e) {
                // If the boundary facets cannot be read or built, the facets are replaced with
                // BFacets.NULL. The result count below is still added.
                cursorContext = new BasicContext(cursorContext, BFacets.NULL);
            }
        }
        else {
            // Make a shallow copy of the sub list, and reverse it
            records = new LinkedList<>(
                entry.records.subList(entry.getRecordCount() - numRecordsToCopy,
                    entry.records.size()));
            // The tail is reversed so the records follow the requested direction. With 100 records
            // and limit 30, indices 70 to 99 are kept, newest first.
            Collections.reverse(records);
            try {
                if (cursorContext != null && numRecordsToCopy < entry.getRecordCount()) {
                    // In the reversed order, the record after the old end now comes before the
                    // first kept record.
                    BHistoryRecord newPreRecord =
                        HistoryCursor.extractPostRecord(cursorContext.getFacets());
                    // The record just before the kept tail becomes the new post record. With 100
                    // records and limit 30 that is index 69.
                    BHistoryRecord newPostRecord =
                        entry.records.get(entry.getRecordCount() - numRecordsToCopy - 1);
                    // make new pre and post record facets for cursor
                    cursorContext =
                        new BasicContext(cursorContext,
                            HistoryCursor.makeBoundaryRecordFacets(newPreRecord, newPostRecord));
                }
                else if (cursorContext != null && numRecordsToCopy == entry.getRecordCount()) {
                    // On a full reversal the old pre and post records trade places.
                    BHistoryRecord newPreRecord =
                        HistoryCursor.extractPostRecord(cursorContext.getFacets());
                    BHistoryRecord newPostRecord =
                        HistoryCursor.extractPreRecord(cursorContext.getFacets());
                    // make new pre and post record facets for cursor
                    cursorContext =
                        new BasicContext(cursorContext,
                            HistoryCursor.makeBoundaryRecordFacets(newPreRecord, newPostRecord));
                }
            }
            catch (IOException e) {
                cursorContext = new BasicContext(cursorContext, BFacets.NULL);
            }
        }
        // The count facet always reports how many records were actually copied.
        cursorContext = GetHistoriesResult.makeHistoryQueryResultCountContext(cursorContext,
            numRecordsToCopy);
        return new HistoryArchiveCacheEntry(
            id, start, end, descending, recordLimit, new MergedListsView<>(records, cursorContext),
            firstAccessed, lastAccessed);
    }

    /**
     * @return history ID
     */
    public BHistoryId getHistoryId()
    {
        return this.id;
    }

    /**
     * @return start time
     */
    public BAbsTime getStartTime()
    {
        return this.start;
    }

    /**
     * @return end time
     */
    public BAbsTime getEndTime()
    {
        return this.end;
    }

    /**
     * @return direction of retrieval
     */
    public boolean getDescending()
    {
        return this.descending;
    }

    /**
     * @return maximum number of history records
     */
    public int getRecordLimit()
    {
        return this.limit;
    }

    /**
     * @return time first accessed
     */
    public BAbsTime getFirstAccessedTime()
    {
        return this.firstAccessed;
    }

    /**
     * @return time last accessed
     */
    public synchronized BAbsTime getLastAccessedTime()
    {
        return this.lastAccessed;
    }

    /**
     * Sets the time last accessed
     *
     * @param time time last accessed
     */
    public synchronized void setLastAccessedTime(BAbsTime time)
    {
        // Times in the future are ignored, so lastAccessed never moves past the current clock.
        if (!time.isAfter(BAbsTime.now())) {
            this.lastAccessed = time;
        }
    }

    /**
     * @return number of records
     */
    public int getRecordCount()
    {
        return this.records.size();
    }

    /**
     * @return cursor for the table of history records
     */
    public Cursor<BHistoryRecord> getCursor()
    {
        // A new table is built on each call, so every cursor starts at the first record.
        return new BListTable(this.records, cursorContext).cursor();
    }

    /**
     * @return unmodifiable list of history records
     */
    public List<BHistoryRecord> getRecords()
    {
        // This is a read-only view, not a copy. Only the constructor fills the list.
        return Collections.unmodifiableList(this.records);
    }

    private final BHistoryId id;
    private final BAbsTime start;
    private final BAbsTime end;
    private final boolean descending;
    private final int limit;
    private final BAbsTime firstAccessed;
    /**
     * This is the only mutable field, so its getter and setter are synchronized.
     */
    private BAbsTime lastAccessed;
    private final List<BHistoryRecord> records;
    private final Context cursorContext;
}
