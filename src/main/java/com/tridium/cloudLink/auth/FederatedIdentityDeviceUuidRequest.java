/*
 * Builds an HTTPS POST that exchanges a device code for the device UUID. toMessage writes a
 * one-field JSON body holding the device code and builds the URL from the stored host. It sends
 * the request with trace headers but, unlike the other requests in this package, sets no client
 * certificate. The isFinal argument is not read.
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
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FederatedIdentityDeviceUuidRequest implements IMessageBuilder
{
  public FederatedIdentityDeviceUuidRequest(String server, String deviceCode)
  {
    federatedIdentityHost = server;
    this.deviceCode = deviceCode;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
    jsonSerializer.object();

    // The body is the single object {"deviceCode": <code>}; nothing else is sent.
    jsonSerializer.key(DEVICE_CODE).value(deviceCode);

    jsonSerializer.endObject();
    stringWriter.flush();

    URL url = null;
    // On a malformed host, url stays null and is still passed to the request builder below.
    try
    {
      url = new URL("https://" + federatedIdentityHost + API_PATH);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for federated identity device uuid request",
          log.isLoggable(Level.FINE) ? ex : null);
    }

    // No certificateAliasAndPassword call is made, so the device code in the body is the only
    // credential this request carries.
    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, url,
        TraceContextUtil.makeHttpTraceHeaders(log, "device uuid"))
        .mimeType("application/json")
        .body(stringWriter.getBuffer().toString())
        .build();
  }

  private final static Logger log = Logger.getLogger("cloudLink.auth.federated");

  private final String federatedIdentityHost;
  private final String deviceCode;

  private final static String DEVICE_CODE = "deviceCode";
  private static final String API_PATH = "/api/v1/deviceregistration/uuid";
}
