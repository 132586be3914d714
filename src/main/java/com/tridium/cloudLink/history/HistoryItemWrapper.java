package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.HistoryItem;

import java.util.Objects;

/**
 * A simple wrapper class for a {@link HistoryItem} so it can be associated with a cloud ID.
 *
 */
public class HistoryItemWrapper
{

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public HistoryItemWrapper(HistoryItem item, String cloudId)
    {
        // Both values are required, so every history that is iterated needs a cloud ID mapping.
        Objects.requireNonNull(item);
        Objects.requireNonNull(cloudId);
        this.item = item;
        this.cloudId = cloudId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return the wrapped history item
     */
    public HistoryItem getHistoryItem()
    {
        return item;
    }

    /**
     * @return the associated cloud ID
     */
    public String getCloudId()
    {
        return cloudId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Attributes
    ///////////////////////////////////////////////////////////////////////////

    private final HistoryItem item;
    private final String cloudId;
}
