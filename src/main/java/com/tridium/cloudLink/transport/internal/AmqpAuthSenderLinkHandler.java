package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Properties;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.message.Message;

/**
 * Sends CBS put-token requests on the sender link, with the device's token as the message body.
 */
public class AmqpAuthSenderLinkHandler extends AmqpSenderLinkHandler
{
    AmqpAuthSenderLinkHandler(Sender senderLink, IAmqpSessionHandler sessionHandler)
    {
        super(senderLink, UUID.randomUUID().toString(), sessionHandler);
        this.linkAddress = "$cbs";
    }

    /**
     * Send an AMQP authentication message to the Amqp server. Returns the correlation ID used in the authentication message
     * that was sent. This ID is for use in verifying that a response is to an expected authentication request.
     * @return Correlation id in the auth message
     * @throws IOException Throws IOException if there is an error in sending the auth message
     */
    UUID sendAuthenticationMessage() throws IOException
    {
        UUID correlationId = UUID.randomUUID();
        Message outgoingMessage = createAuthMessage(correlationId);
        sendMessage(outgoingMessage);
        return correlationId;
    }

    private Message createAuthMessage(UUID correlationId) throws IOException
    {
        //message id, to address, reply to, application properties and the sas token as body
        Message message = Proton.message();

        Properties properties = new Properties();
        // The correlation id is sent as the message id. The receiver matches the reply's
        // correlation id against the registered ids.
        properties.setMessageId(correlationId);
        properties.setTo("$cbs");
        properties.setReplyTo("cbs");

        message.setProperties(properties);

        // The capacity covers the three properties put below.
        Map<String, Object> userProperties = new HashMap<>(3);
        userProperties.put("operation", "put-token");
        userProperties.put("type", "servicebus.windows.net:sastoken");

        Map<String, IValueWrapper<?>> connectionInfo = parentSessionHandler.getClient().getConnectionInfo();
        String host = StringWrapper.getString(connectionInfo.get("hostName"));
        // The name has the form host/devices/id. For example, host "h1" and id "d1" give
        // "h1/devices/d1".
        userProperties.put("name", host + "/devices/" + StringWrapper.getString(connectionInfo.get("id")));

        ApplicationProperties applicationProperties = new ApplicationProperties(userProperties);
        message.setApplicationProperties(applicationProperties);

        // The token is read inside doPrivileged so the read runs with this code's permissions when
        // a security manager is present.
        String token = AccessController.doPrivileged((PrivilegedAction<String>) () -> PasswordWrapper.getPasswordValue(connectionInfo.get("token")));

        Section section = new AmqpValue(token);
        message.setBody(section);

        return message;
    }
}
