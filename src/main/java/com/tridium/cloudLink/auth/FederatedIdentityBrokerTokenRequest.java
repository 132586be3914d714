/*
 * Builds an HTTPS POST that asks the federated identity server for a broker access token,
 * authenticated by the client certificate named by the alias-and-password. The constructor only
 * joins the server and API path into a string. toMessage parses that string, writes a JSON body of
 * grantType "mtls" and scope "amqp", and passes the URL, trace headers, certificate and body to
 * the HttpRequestMessage builder. The isFinal argument is not read.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.util.TraceContextUtil;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;

public class FederatedIdentityBrokerTokenRequest implements IMessageBuilder
{
  FederatedIdentityBrokerTokenRequest(String server, BCertificateAliasAndPassword certAliasAndPass)
  {
    urlString = "https://" + server + API_PATH;
    this.certAliasAndPass = certAliasAndPass;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // If parsing fails, url stays null and that null is still passed to the request builder below.
    URL url = null;
    try
    {
      // Parsing through URI first reports bad syntax as URISyntaxException before conversion to a
      // URL.
      url = new URI(urlString).toURL();
    }
    catch (MalformedURLException | URISyntaxException ex)
    {
      // The stack trace is attached only when FINE is loggable; otherwise the warning carries just
      // the message.
      log.log(Level.WARNING, "Unable to build URL for access token request",
        log.isLoggable(Level.FINE) ? ex : null);
    }

    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
    jsonSerializer.object();

    // The body is the fixed object {"grantType":"mtls","scope":"amqp"}; nothing in it depends on
    // constructor arguments.
    jsonSerializer.key(GRANT_TYPE).value(GRANT_TYPE_MTLS);
    jsonSerializer.key(SCOPE).value(SCOPE_AMQP);

    jsonSerializer.endObject();
    stringWriter.flush();

    // Trace headers are requested anew on each toMessage call, and the certificate alias is what
    // authenticates the request.
    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, url,
        TraceContextUtil.makeHttpTraceHeaders(log, "federated identity token request"))
        .certificateAliasAndPassword(certAliasAndPass)
        .mimeType("application/json")
        .body(stringWriter.toString())
        .build();
  }

  private final static Logger log = Logger.getLogger("cloudLink.auth.federated");

  private final BCertificateAliasAndPassword certAliasAndPass;
  private final String urlString;

  private final static String GRANT_TYPE = "grantType";
  private final static String GRANT_TYPE_MTLS = "mtls";
  private final static String SCOPE = "scope";
  private final static String SCOPE_AMQP = "amqp";

  private static final String API_PATH = "/api/v1/accesstoken/broker/token";
}
