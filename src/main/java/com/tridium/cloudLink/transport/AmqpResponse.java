/*
 * Turns a delivery's settlement outcome into a response with no content: the constructor reads the
 * local and remote states once and stores their strings under localState and remoteState, which
 * getMetadata returns.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.CloudLinkConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.qpid.proton.engine.Delivery;

/**
 * AMQP message response
 */
public class AmqpResponse implements IMessageResponse
{

    /**
     * Create a new AmqpResponse
     * @param delivery the message delivery settlement state
     */
    public AmqpResponse(Delivery delivery)
    {
        Map<String, Object> result = new HashMap<>();
        // A null state leaves its key out, so the map may hold zero, one or two entries.
        if (delivery.getLocalState() != null)
        {
            result.put("localState", delivery.getLocalState().toString());
        }
        if (delivery.getRemoteState() != null)
        {
            result.put("remoteState", delivery.getRemoteState().toString());
        }

        // The map is read-only and not updated later, since the strings were captured here.
        this.result = Collections.unmodifiableMap(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPayload()
    {
        return CloudLinkConstants.EMPTY_BYTES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getMetadata()
    {
        return result;
    }

    private final Map<String, Object> result;
}
