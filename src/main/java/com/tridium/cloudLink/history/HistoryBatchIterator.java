package com.tridium.cloudLink.history;

import com.tridium.cloudLink.util.ICloudLinkBatchContainer;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Used to wrap another Iterator and batch up items per implementations of
 * {@link ICloudLinkBatchContainer}. The iterator will be exhausted until no more items are
 * available from the wrapped iterator, or the build should abort.
 *
 * @param <T> the type of batch produced by the container
 */
public class HistoryBatchIterator<T> implements Iterator<T>
{
    public HistoryBatchIterator(Iterator<HistoryItemWrapper> items, 
                                ICloudLinkBatchContainer<T, HistoryItemWrapper> batch)
    {
        Objects.requireNonNull(items, "HistoryItem iterator cannot be null");
        Objects.requireNonNull(batch, "batch container cannot be null");
        this.iterator = items;
        this.batch = batch;
    }

    @Override
    public boolean hasNext()
    {
        return iterator.hasNext() && !abort;
    }

    /**
     * @return the batched item as defined by implementations of {@link ICloudLinkBatchContainer}
     */
    @Override
    public T next()
    {
        if (!hasNext())
            throw new NoSuchElementException("No more items are available");

        while(true) 
        {
            this.batch.add(this.iterator.next());
            
            if (this.batch.isFull())
            {
                log.finer("batch is filled");
                break;
            }
            if (!hasNext())
                break;
        }
        
        return this.batch.get(!hasNext()); // no item left: the last batch
    }
    
    /**
     * Flags this iterator for abortion. Note that {@link HistoryBatchIterator#hasNext()} will
     * continue to return {@code false}.
     */
    public void abort()
    {
        this.abort = true;
    }

    private final Iterator<HistoryItemWrapper> iterator;
    private final ICloudLinkBatchContainer<T, HistoryItemWrapper> batch;
    private boolean abort;
    private static final Logger log = Logger.getLogger("cloudLink.channel.history");
}
