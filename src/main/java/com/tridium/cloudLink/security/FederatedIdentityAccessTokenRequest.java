/*
 * Builds an HTTPS POST that asks a server for an access token for one device, with the client
 * authenticated by mTLS using the given certificate alias and password. The constructor formats
 * the URL string once. Each toMessage call turns that string into a URL, writes a small JSON body
 * naming the grant type and scope, and returns an HttpRequestMessage. That message carries a JSON
 * mime type and trace headers made from this class's logger.
 */
package com.tridium.cloudLink.security;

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

public class FederatedIdentityAccessTokenRequest implements IMessageBuilder
{
  public FederatedIdentityAccessTokenRequest(String server, String deviceId, BCertificateAliasAndPassword certAliasAndPass)
  {
    // The server is joined onto the path before formatting, and the device id then fills the
    // single %s, so deviceId "d1" gives a path ending in /api/v1/accesstoken/devices/d1/token.
    this.urlString = String.format("https://" + server + API_PATH, deviceId);
    this.certAliasAndPass = certAliasAndPass;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    URL url = null;
    try
    {
      url = new URI(urlString).toURL();
    }
    catch(MalformedURLException | URISyntaxException ex)
    {
      // The stack trace is logged only when FINE is enabled. If parsing fails, url stays null and
      // the message below is still built with that null URL.
      log.log(Level.WARNING, "Unable to build URL for access token request", log.isLoggable(Level.FINE) ? ex : null);
    }

    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
    // The body written here is {"grantType":"mtls","scope":"foxwss"}, built from the constants
    // below.
    jsonSerializer.object();
    jsonSerializer.key(GRANT_TYPE).value(GRANT_TYPE_MTLS);
    jsonSerializer.key(SCOPE).value(SCOPE_FOXWSS);
    jsonSerializer.endObject();

    // The writer is flushed before its text is read into the request body.
    stringWriter.flush();

    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST,
                                                            url,
                                                            TraceContextUtil.makeHttpTraceHeaders(log, "federated identity token request"))
      .certificateAliasAndPassword(certAliasAndPass)
      .mimeType("application/json")
      .body(stringWriter.toString())
      .build();
  }

  // Constants
  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  // URI pieces
  private static final String API_PATH = "/api/v1/accesstoken/devices/%s/token";

  // Json body fields
  private static final String GRANT_TYPE = "grantType";
  private static final String GRANT_TYPE_MTLS = "mtls";
  private static final String SCOPE = "scope";
  private static final String SCOPE_FOXWSS = "foxwss";

  // URL string, converted to java.net.URL when the message is built
  private final String urlString;

  // mTLS Key and Cert
  private final BCertificateAliasAndPassword certAliasAndPass;
}
