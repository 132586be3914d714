package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.IAddMessageData;
import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.util.ICloudLinkBatchContainer;

import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BAbsTime;

/**
 * A batch container implementation for history items. The containers will attempt to collect
 * history data up to a specific threshold before reporting that it is full and ready for use.
 *
 */
public class HistoryItemBatchContainer implements ICloudLinkBatchContainer<HistoryBatchWrapper, HistoryItemWrapper>
{

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public HistoryItemBatchContainer(int size,  IMessageBuilder encoder, IAddMessageData<HistoryItemWrapper> builder)
    {
        this.sizeThreshold = size;
        this.encoder = encoder;
        this.builder = builder;
        this.messageLastTimes = new HashMap<>();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isFull()
    {
        return this.size >= this.sizeThreshold;
    }

    /**
     * Adds the {@link HistoryItemWrapper} to the container and records its timestamp as the
     * last time of its history.
     *
     * @param data data
     * @throws IllegalStateException is thrown if the container is full and this method is called
     */
    @Override
    public void add(HistoryItemWrapper data)
    {
        if (isFull()) {
            throw new IllegalStateException(
                "The batch has reached or exceeded its size threshold");
        }
        this.size = this.builder.add(data);
        this.messageLastTimes.put(data.getHistoryItem().getHistoryId().encodeToString(),
            data.getHistoryItem().getRecord().getTimestamp());
    }

    @Override
    public HistoryBatchWrapper get(boolean isFinal)
    {
        this.size = 0;
        HistoryBatchWrapper wrapper =
            new HistoryBatchWrapper(this.encoder.toMessage(isFinal), this.messageLastTimes);
        this.messageLastTimes = new HashMap<>();
        return wrapper;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Attributes
    ///////////////////////////////////////////////////////////////////////////

    private final int sizeThreshold;
    private final IMessageBuilder encoder;
    private final IAddMessageData<HistoryItemWrapper> builder;
    private int size;
    private Map<String, BAbsTime> messageLastTimes;
}
