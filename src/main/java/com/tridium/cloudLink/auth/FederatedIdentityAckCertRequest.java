/*
 * Builds an HTTPS POST that activates a certificate with a federated identity host. The
 * constructor stores the host and certificate alias, and each toMessage call builds the URL and a
 * fresh correlation id, returning null if the URL cannot be built.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;

/**
 * Message builder for the certificate activation message for federated identity.
 */
public class FederatedIdentityAckCertRequest implements IMessageBuilder
{
  public FederatedIdentityAckCertRequest(String federatedIdentityHost, String certAlias)
  {
    this.federatedIdentityHost = federatedIdentityHost;
    this.certAlias = certAlias;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    URL url;
    try
    {
      url = new URL("https://" + federatedIdentityHost + API_PATH);
    }
    catch (MalformedURLException ex)
    {
      // The stack trace is attached only when FINE logging is enabled.
      log.log(Level.INFO, "Unable to build URL for federated identity certificate activation", log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }
    // A new id is generated on every call, so each message built gets its own.
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending certificate activation message with correlation " + correlationId);

    // The x-activity-id header carries the same id logged above, so log lines can be matched to
    // requests.
    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, url, Collections.singletonMap("x-activity-id", correlationId)).certificateAliasAndPassword(new BCertificateAliasAndPassword(certAlias, null)).build();
  }


  private final String federatedIdentityHost;
  private final String certAlias;

  private static final String API_PATH = "/certificates/bootstrap/activate";

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
}
