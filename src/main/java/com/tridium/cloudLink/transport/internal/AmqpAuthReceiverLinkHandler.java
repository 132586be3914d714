/*
 * Processes replies on the CBS receiver link. Each delivery becomes an AmqpMessage whose
 * correlation id must match one registered through addAuthenticationMessageCorrelation, and whose
 * Integer "status-code" application property decides the outcome. A status of 200 tells the client
 * it is authenticated, and any other status is logged; both cases are accepted and settled.
 * Messages that lack either property section, have an unmatched correlation id or have no Integer
 * status code are released and settled.
 */
package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.transport.AmqpMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Properties;
import org.apache.qpid.proton.amqp.messaging.Released;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;

public class AmqpAuthReceiverLinkHandler extends AmqpReceiverLinkHandler
{
    /**
     * Ids of authentication requests still awaiting replies; a matched id is removed, so a second
     * reply with the same id is released.
     */
    private Set<UUID> correlationSet;

    AmqpAuthReceiverLinkHandler(Receiver receiverLink, IAmqpSessionHandler sessionHandler)
    {
        super(receiverLink, UUID.randomUUID().toString(), sessionHandler);
        this.linkAddress = "$cbs";
        correlationSet = new HashSet<>();
    }

    @Override
    public void onDelivery(Event event)
    {
        log.finest(event.toString());
        Receiver receiverLink = (Receiver) event.getLink();
        Delivery delivery = event.getDelivery();
        log.fine("Received a message on the CBS receiver link");
        // The reply is handled, and its delivery settled, before the delivery is freed.
        handleCBSResponseMessage(receiverLink);

        if (delivery != null)
        {
            delivery.free();
        }
    }

    private void handleCBSResponseMessage(Receiver receiverLink)
    {
        AmqpMessage amqpMessage = getMessageFromReceiverLink(receiverLink);

        if (amqpMessage != null)
        {
            // System properties carry the correlation id and application properties carry the
            // status, so both must be present.
            if (amqpMessage.getMetadata() == null || amqpMessage.getAmqpProperties() == null)
            {
                log.config("Could not handle authentication message because it had no application properties or had no system properties");

                amqpMessage.getDelivery().disposition(Released.getInstance());
                amqpMessage.getDelivery().settle();
                return;
            }

            Properties properties = amqpMessage.getAmqpProperties();
            Object correlationId = properties.getCorrelationId();
            Map<String, Object> applicationProperties = amqpMessage.getMetadata();

            // remove both checks and consumes the id; a null, unknown or already answered id
            // returns false.
            if (!correlationSet.remove(correlationId))
            {
                log.config("Received cbs authentication message with no correlation id. Ignoring it...");
                amqpMessage.getDelivery().disposition(Released.getInstance());
                amqpMessage.getDelivery().settle();
                return;
            }

            for (Map.Entry<String, Object> entry : applicationProperties.entrySet())
            {
                String propertyKey = entry.getKey();
                // The value is cast to int, so only an Integer qualifies; for example, 200 marks
                // the client authenticated, while 401 is only logged with its description.
                if (propertyKey.equals("status-code") && entry.getValue() instanceof Integer)
                {
                    int authenticationResponseCode = (int) entry.getValue();
                    String statusDescription;

                    if (applicationProperties.containsKey("status-description"))
                    {
                        statusDescription = (String) applicationProperties.get("status-description");
                    }
                    else
                    {
                        statusDescription = "";
                    }

                    if (authenticationResponseCode == 200)
                    {
                        parentSessionHandler.getClient().authenticated();
                    }
                    else
                    {
                        log.config(() -> String.format("Authentication failed: %d %s", authenticationResponseCode, statusDescription));
                    }

                    // The first status-code entry ends processing, and the message is accepted
                    // whether or not authentication succeeded.
                    amqpMessage.getDelivery().disposition(Accepted.getInstance());
                    amqpMessage.getDelivery().settle();
                    return;
                }
            }

            // No status code found: release the message
            amqpMessage.getDelivery().disposition(Released.getInstance());
            amqpMessage.getDelivery().settle();
        }
    }

    /**
     * The id returned by the sender must be added before its reply arrives, or that reply is
     * released.
     */
    void addAuthenticationMessageCorrelation(UUID correlationId)
    {
        correlationSet.add(correlationId);
    }
}
