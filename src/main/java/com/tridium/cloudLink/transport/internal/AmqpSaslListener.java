package com.tridium.cloudLink.transport.internal;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.baja.security.BPassword;

import org.apache.qpid.proton.amqp.transport.AmqpError;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.SaslListener;
import org.apache.qpid.proton.engine.Transport;

/**
 * SASL PLAIN authentication of an {@link AmqpClient} with a user name and a token as the password.
 * <br>
 * When the broker's outcome is OK the client is told it is authenticated and opens its links;
 * otherwise the transport is closed with an unauthorized-access condition, which fails the connect.
 */
public class AmqpSaslListener
  implements SaslListener
{
  AmqpSaslListener(AmqpClient client, String user, BPassword token)
  {
    this.client = client;
    this.user = user;
    this.token = token;
  }

  @Override
  public void onSaslMechanisms(Sasl sasl, Transport transport)
  {
    if (!Arrays.asList(sasl.getRemoteMechanisms()).contains(PLAIN))
    {
      fail(transport, "The broker does not offer SASL " + PLAIN + ": " + Arrays.toString(sasl.getRemoteMechanisms()));
      return;
    }
    sasl.plain(user, AccessController.doPrivileged((PrivilegedAction<String>)() -> token == null ? "" : token.getValue()));
  }

  @Override
  public void onSaslInit(Sasl sasl, Transport transport)
  {
  }

  @Override
  public void onSaslChallenge(Sasl sasl, Transport transport)
  {
  }

  @Override
  public void onSaslResponse(Sasl sasl, Transport transport)
  {
  }

  @Override
  public void onSaslOutcome(Sasl sasl, Transport transport)
  {
    if (sasl.getOutcome() == Sasl.SaslOutcome.PN_SASL_OK)
    {
      client.authenticated();
    }
    else
    {
      fail(transport, "SASL authentication failed: " + sasl.getOutcome());
    }
  }

  private static void fail(Transport transport, String message)
  {
    log.info(message);
    transport.setCondition(new ErrorCondition(AmqpError.UNAUTHORIZED_ACCESS, message));
    transport.close_tail();
  }

  private final AmqpClient client;
  private final String user;
  private final BPassword token;

  private static final String PLAIN = "PLAIN";

  private static final Logger log = Logger.getLogger("cloudLink.transport.amqp.client");
}
