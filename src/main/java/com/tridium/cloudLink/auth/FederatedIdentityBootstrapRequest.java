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

/**
 * Handles communication with the federated identity API,
 * using the appropriate HTTP messaging to initialize the bootstrapping
 * process.
 *
 */
public class FederatedIdentityBootstrapRequest
  implements IMessageBuilder
{

  public FederatedIdentityBootstrapRequest(String server, String name, String hostId)
  {
    stationName = name;
    this.hostId = hostId;
    federatedIdentityHost = server;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);

    jsonSerializer.object();
    jsonSerializer.key(HOST_ID).value(hostId);
    // niagaraStationExists is true only when the name is non-null and non-empty. A null name gives
    // false, and the name key is still written with that null value.
    jsonSerializer.key(EXISTS).value(stationName != null && !stationName.isEmpty());
    jsonSerializer.key(STATION_NAME).value(stationName);
    jsonSerializer.endObject();

    stringWriter.flush();

    URL url = null;
    try
    {
      // If the host makes the URL malformed, the exception is logged at INFO, with its stack trace
      // only when FINE is loggable. The url then stays null when the message is built.
      url = new URL("https://" + federatedIdentityHost + API_PATH);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for federated identity init bootstrap",
          log.isLoggable(Level.FINE) ? ex : null);
    }

    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, url,
          TraceContextUtil.makeHttpTraceHeaders(log, "init bootstrap"))
          .mimeType("application/json")
          .body(stringWriter.getBuffer().toString())
          .build();
  }

  private final String stationName;
  private final String hostId;
  private final String federatedIdentityHost;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  private static final String HOST_ID = "niagaraHostId";
  private static final String EXISTS = "niagaraStationExists";
  private static final String STATION_NAME = "niagaraStationName";
  private static final String API_PATH = "/api/v1/deviceregistration/init";

}
