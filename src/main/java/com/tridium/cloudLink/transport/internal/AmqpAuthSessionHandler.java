/*
 * Manages the AMQP session used for CBS token authentication. Once the local session opens it
 * creates a sender link and a receiver link. When both report open through linkOpened, it sends an
 * authentication message and registers its correlation id with the receiver. Loss of the session
 * or of a link is reported to the client's callback handler as a lost connection, and a local
 * close also closes the whole connection.
 */
package com.tridium.cloudLink.transport.internal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;

public class AmqpAuthSessionHandler extends BaseHandler implements IAmqpSessionHandler
{
    private final AmqpClient client;
    private final Session session;
    private AmqpAuthSenderLinkHandler senderHandler;
    private AmqpAuthReceiverLinkHandler receiverHandler;
    /**
     * Set by linkOpened and never reset, so once both links are open, each further linkOpened call
     * sends another authentication message.
     */
    private boolean senderOpen;
    private boolean receiverOpen;

    AmqpAuthSessionHandler(Session session, AmqpClient client)
    {
        this.client = client;
        this.session = session;
        // Registering this handler on the session before open() lets the engine deliver the
        // session's events, including the local open that builds the links, to this object.
        BaseHandler.setHandler(session, this);
        session.open();
    }

    @Override
    public void onSessionLocalOpen(Event event)
    {
        log.finest(event.toString());
        if (event.getSession() != session)
        {
            log.config("onSessionLocalOpen called for a session we are not managing.");
            return;
        }

        //create cbs-sender
        Sender sender = session.sender("cbs-sender");
        senderHandler = new AmqpAuthSenderLinkHandler(sender, this);

        //create cbs-receiver
        Receiver receiver = session.receiver("cbs-receiver");
        receiverHandler = new AmqpAuthReceiverLinkHandler(receiver, this);

    }

    @Override
    public void onSessionLocalClose(Event event)
    {
        log.finest(event.toString());

        session.getConnection().close();
        close();
    }

    @Override
    public void onSessionRemoteClose(Event event)
    {
        log.finest(event.toString());


        //close the local session if it is still open
        Session sess = event.getSession();
        // Only a close started by the remote peer leaves the local end ACTIVE; in that case the
        // loss is reported with the remote error condition, and then the local end is closed.
        if (sess.getLocalState() == EndpointState.ACTIVE)
        {
            log.config("Amqp CBS session closed remotely unexpectedly");
            client.getCallbackHandler().onConnectionLost(
                client,
                new IOException(sess.getRemoteCondition().toString()));
            session.close();
        }
    }

    public boolean isConnected()
    {
        return session != null &&
            session.getLocalState() == EndpointState.ACTIVE &&
            session.getRemoteState() == EndpointState.ACTIVE;
    }

    @Override
    public void linkOpened(BaseHandler linkHandler)
    {
        if (linkHandler == senderHandler)
        {
            senderOpen = true;
        }
        else if (linkHandler == receiverHandler)
        {
            receiverOpen = true;
        }
        if (senderOpen && receiverOpen)
        {
            try
            {
                // The id is registered only after sendMessage returns; if sending throws, nothing
                // is registered and the failure is only logged, with the stack trace included at
                // FINE level.
                receiverHandler.addAuthenticationMessageCorrelation(senderHandler.sendAuthenticationMessage());
            }
            catch (IOException ex)
            {
                log.log(Level.INFO, "unable to authenticate", log.isLoggable(Level.FINE) ? ex : null);
            }
        }
    }

    @Override
    public void linkLost(ErrorCondition errorCondition, BaseHandler linkHandler)
    {
        log.config("Auth link closed unexpectedly, closing auth session");
        // Links and session are closed before the callback is told that the connection was lost.
        close();
        client.getCallbackHandler().onConnectionLost(
            client,
            new IOException("auth link closed unexpectedly"));
    }

    @Override
    public void close()
    {
        if(senderHandler!=null) senderHandler.close();
        if(receiverHandler!=null) receiverHandler.close();
        session.close();
    }

    @Override
    public AmqpClient getClient()
    {
        return client;
    }


    private static final Logger log = Logger.getLogger("cloudLink.transport.amqp.client");
}
