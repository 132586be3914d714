package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.CloudLinkConstants;

import java.util.Arrays;
import java.util.Map;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Properties;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.message.Message;

/**
 * AMQP inbound (received) message
 */
public class AmqpMessage implements IMessage
{
    /**
     * Construct a new AmqpMessage
     * @param message received message
     * @param delivery delivery settlement state
     */
    public AmqpMessage(Message message, Delivery delivery)
    {
        this.message = message;
        this.delivery = delivery;
    }
    /**
     * Create a new AmqpMessage
     * @param payload content bytes
     * @param metadata metadata for the message
     */
    public AmqpMessage(byte[] payload, Map<String, Object> metadata)
    {
        // Outbound message. The delivery field stays null for messages built this way.
        message = Proton.message();
        Binary binary = new Binary(payload);
        Section section = new Data(binary);
        message.setBody(section);
        // The metadata map becomes the AMQP application properties.
        message.setApplicationProperties(new ApplicationProperties(metadata));
    }

    /**
     * Create a new AmqpMessage
     * @param address destination for message
     * @param payload content bytes
     * @param metadata metadata for the message
     */
    public AmqpMessage(String address, byte[] payload, Map<String, Object> metadata)
    {
        // The body and properties are built first, then the address is added to the same Proton
        // message.
        this(payload, metadata);
        message.setAddress(address);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength()
    {
        Section body = message.getBody();
        // Only a Data body is measured. Any other body, including an AmqpValue, reports 0.
        if (body instanceof Data)
        {
            Binary payload = ((Data) body).getValue();
            return payload.getLength();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPayload()
    {
        Section body = message.getBody();
        if (body instanceof Data)
        {
            Binary payload = ((Data) body).getValue();
            return extractBytes(payload);
        }
        // the body may also arrive as an AmqpValue wrapping the bytes
        if (body instanceof AmqpValue)
        {
            Object value = ((AmqpValue) body).getValue();
            if (value instanceof Binary) {
                return extractBytes((Binary) value);
            }
            if (value instanceof byte[]) {
                return (byte[]) value;
            }
        }
        return CloudLinkConstants.EMPTY_BYTES;
    }

    private static byte[] extractBytes(Binary binary)
    {
        // A null Binary yields the shared empty array rather than null.
        if (binary == null) {
            return CloudLinkConstants.EMPTY_BYTES;
        }
        byte[] array = binary.getArray();
        int offset = binary.getArrayOffset();
        int length = binary.getLength();
        // The backing array is returned uncopied when the Binary covers it exactly. Otherwise only
        // the slice is copied, e.g. offset 2, length 3 of a 10-byte array gives bytes 2 to 4.
        return (offset == 0 && length == array.length) ?
          array : Arrays.copyOfRange(array, offset, offset + length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getMetadata()
    {
        // Null, not an empty map, when the message carries no application properties.
        return message.getApplicationProperties() == null ? null : message.getApplicationProperties().getValue();
    }

    /**
     * Get AMQP defined properties for the message like AbsoluteExpiryTime, GroupId, etc
     * @return the amqp properties
     */
    public Properties getAmqpProperties()
    {
        return message.getProperties();
    }

    /**
     * Get the delivery settlement state for the message
     * @return delivery
     */
    public Delivery getDelivery()
    {
        return delivery;
    }

    /**
     * Get the underlying proton message object
     *
     * @return message
     */
    public Message getMessage()
    {
        return message;
    }

    private final Message message;
    /**
     * Null when the message was created locally from a payload.
     */
    private Delivery delivery;
}
