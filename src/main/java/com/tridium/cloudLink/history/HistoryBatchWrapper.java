package com.tridium.cloudLink.history;

import com.tridium.cloudLink.transport.IMessage;

import java.util.Collections;
import java.util.Map;

import javax.baja.sys.BAbsTime;

/**
 * A wrapper for a history item batch (actually a protocol message) that
 * contains the {@link IMessage} to be sent across the connection as well as the last times for each
 * of the histories in the message keyed by history ID.
 */
public class HistoryBatchWrapper
{

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param message message
     * @param messageLastTimes map of message last times
     */
    public HistoryBatchWrapper(IMessage message, Map<String, BAbsTime> messageLastTimes)
    {
        this.message = message;
        // The map is wrapped, not copied. The container replaces its map after each get, so later
        // adds never show up here.
        this.messageLastTimes = Collections.unmodifiableMap(messageLastTimes);
    }

    /**
     * @return the wrapper message.
     */
    public IMessage getMessage()
    {
        return this.message;
    }

    /**
     * @return the last times for the various histories in the message, keyed by their ID
     */
    public Map<String, BAbsTime> getMessageLastTimes()
    {
        return this.messageLastTimes;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Attributes
    ///////////////////////////////////////////////////////////////////////////

    private final IMessage message;
    private final Map<String, BAbsTime> messageLastTimes;
}
