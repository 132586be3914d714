package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.HistoryItem;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;

/**
 * An iterator over all history records in the supplied {@code historyMap}. The class
 * returns a single history record at a time with its corresponding history ID and cloud ID.
 *
 * *Note:* This class is *not* threadsafe.
 *
 */
public class HistoryItemIterator implements Iterator<HistoryItemWrapper>
{

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public HistoryItemIterator(String systemId,
                               Map<BHistoryId, BITable<BHistoryRecord>> historyMap,
                               Map<BHistoryId, String> cloudIdMap)
    {
        Objects.requireNonNull(systemId, "systemId must not be null");
        Objects.requireNonNull(historyMap, "historyMap must not be null");
        Objects.requireNonNull(cloudIdMap, "cloudIdMap must not be null");
        this.systemId = systemId;
        // Both maps are wrapped, not copied, so the caller must not change them while iterating.
        this.historyMap = Collections.unmodifiableMap(historyMap);
        this.cloudIdMap = Collections.unmodifiableMap(cloudIdMap);
        this.entryIter = this.historyMap.entrySet().iterator();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean hasNext()
    {
        // Check current iterator position
        if ((this.recIter != null) && this.recIterHasNext) {
            // The cached result avoids calling hasNext on the record iterator twice.
            return true;
        }

        // Check the entry map for histories with new records
        while (this.entryIter.hasNext()) {
            // This moves past histories whose tables are empty. Each history is visited once, in
            // the map's iteration order.
            this.curEntry = this.entryIter.next();
            this.recIter = curEntry.getValue().cursor().iterator();
            this.recIterHasNext = this.recIter.hasNext();
            if (this.recIterHasNext) {
                return true;
            }
        }

        // There are no new records in the map
        return false;
    }

    /**
     * next only reads the current history's records. It moves to the next history only after
     * hasNext has been called. Calling next after the last record of one history throws, even if
     * later histories have records.
     */
    @Override
    public HistoryItemWrapper next()
    {
        // Get next record in current record iterator
        if ((this.recIter != null) && this.recIterHasNext) {
            // Each item holds its own copy of the record, not the instance the cursor returned.
            HistoryItem item =
                new HistoryItem(this.systemId, this.curEntry.getKey(),
                    (BHistoryRecord) this.recIter.next().newCopy());
            this.recIterHasNext = this.recIter.hasNext();

            // A history with no entry in cloudIdMap yields a null cloud ID, and the wrapper then
            // throws NullPointerException.
            return new HistoryItemWrapper(item, this.cloudIdMap.get(item.getHistoryId()));
        }
        throw new NoSuchElementException();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Attributes
    ///////////////////////////////////////////////////////////////////////////

    private final String systemId;
    private final Map<BHistoryId, BITable<BHistoryRecord>> historyMap;
    private final Map<BHistoryId, String> cloudIdMap;
    private final Iterator<Map.Entry<BHistoryId, BITable<BHistoryRecord>>> entryIter;
    private Iterator<BHistoryRecord> recIter;
    private boolean recIterHasNext;
    private Map.Entry<BHistoryId, BITable<BHistoryRecord>> curEntry;
}
