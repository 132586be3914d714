/*
 * Turns the HTTP reply to a provisioning manifest request into a CloudLinkConfiguration, plus the
 * status code, ETag and a retry delay. The Retry-After header is read before the content-type
 * check, so a reply that is not JSON still yields a retry delay. The ETag and the body are read
 * only for JSON replies. The body's cloudLink object is walked in a set order: authenticators,
 * transports and channels are required, and components are optional. getComponentConfiguration
 * converts each entry recursively. Parse errors are logged at FINE, and the message is closed in
 * the finally block on every path.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.provisioning.CloudLinkConfiguration;
import com.tridium.cloudLink.provisioning.ComponentConfiguration;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FederatedIdentityDeviceProvisioningInfoResponse
{
  public FederatedIdentityDeviceProvisioningInfoResponse(HttpResponseMessage message)
  {
    try
    {
      statusCode = message.getStatusCode();

      // Only the first Retry-After value is used, read as whole seconds; "120" gives 120. A value
      // that is not an integer keeps the 900-second default.
      List<String> headers = message.getHeaders().get("retry-after");
      if (headers != null && !headers.isEmpty())
      {
        try
        {
          retry = Integer.parseInt(headers.get(0));
        }
        catch (NumberFormatException ex)
        {
          log.log(Level.INFO, "error parsing retry header value using default",
              log.isLoggable(Level.FINE) ? ex : null);
        }
      }

      headers = message.getHeaders().get("content-type");
      // Returning here leaves config null and eTag empty, while statusCode and retry are already
      // set, so a 304 or error reply is still described by them.
      if (headers == null || !headers.contains("application/json"))
      {
        log.info("device provisioning response, expected JSON" + (headers != null && !headers.isEmpty() ? " but got " + headers.get(0) : ""));
        return;
      }

      headers = message.getHeaders().get(E_TAG);
      if (headers != null && !headers.isEmpty())
      {
        // Only the first ETag value is kept; with none, eTag stays the empty string.
        eTag = headers.get(0);
      }

      try
      {
        JSONObject data = new JSONObject(message.getBodyAsString());

        JSONObject clProvisioningData = data.getJSONObject(CLOUD_LINK);

        // config is created before the required arrays are read. If a later lookup throws,
        // getConfig returns a partly filled configuration rather than null.
        config = new CloudLinkConfiguration();

        JSONArray authenticators = clProvisioningData.getJSONArray(AUTHENTICATORS);
        for (int lcv = 0; lcv < authenticators.length(); ++lcv)
        {
          JSONObject authenticator = authenticators.getJSONObject(lcv);
          config.addAuthenticator(getComponentConfiguration(authenticator));
        }

        JSONArray transports = clProvisioningData.getJSONArray(TRANSPORTS);
        for (int lcv = 0; lcv < transports.length(); ++lcv)
        {
          JSONObject transport = transports.getJSONObject(lcv);
          config.addTransport(getComponentConfiguration(transport));
        }

        JSONArray channels = clProvisioningData.getJSONArray(CHANNELS);
        for (int lcv = 0; lcv < channels.length(); ++lcv)
        {
          JSONObject channel = channels.getJSONObject(lcv);
          config.addChannel(getComponentConfiguration(channel));
        }

        // optJSONArray returns null rather than throwing, so a manifest without components is
        // accepted.
        JSONArray components = clProvisioningData.optJSONArray(COMPONENTS);
        if (components != null)
        {
          for (int lcv = 0; lcv < components.length(); ++lcv)
          {
            JSONObject component = components.getJSONObject(lcv);
            config.addComponent(getComponentConfiguration(component));
          }
        }
      }
      catch (JSONException ex)
      {
        // Parse errors are logged at FINE rather than thrown.
        log.log(Level.FINE, "error parsing device provisioning response message", ex);
      }
    }
    finally
    {
      if (message != null)
      {
        try
        {
          message.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public String getETag()
  {
    return eTag;
  }

  public int getRetry()
  {
    return retry;
  }

  public CloudLinkConfiguration getConfig()
  {
    return config;
  }

  /**
   * Builds one configuration node and recurses into its properties array, so a nested JSON tree
   * becomes a nested ComponentConfiguration tree. name, module and type are required lookups.
   * facets, flags and value are optional and may be null. For example, an entry with properties
   * holding one object that has only name, module, type and value gives a child with null facets
   * and flags.
   */
  private static ComponentConfiguration getComponentConfiguration(JSONObject componentData)
  {
    String name = componentData.getString(NAME);
    String module = componentData.getString(MODULE);
    String type = componentData.getString(TYPE);
    String facets = componentData.optString(FACETS, null); // absent when property
    String flags = componentData.optString(FLAGS, null); // absent when property
    Object value = componentData.opt(VALUE); // absent when property

    ComponentConfiguration config = new ComponentConfiguration(name, module, type, facets, flags, value);

    JSONArray children = componentData.optJSONArray(PROPERTIES); // expected to be absent when property
    if (children != null)
    {
      for (int lcv = 0; lcv < children.length(); ++lcv)
      {
        // Each child goes through this same method, so a property may carry its own properties to
        // any depth the JSON holds.
        config.addProperty(getComponentConfiguration(children.getJSONObject(lcv)));
      }
    }

    return config;
  }

  private String eTag = "";
  private CloudLinkConfiguration config;
  private int retry = 900; // default is 15 minutes need to be read from response

  private final static Logger log = Logger.getLogger("cloudLink.auth.federated");

  private final int statusCode;

  private final static String CLOUD_LINK = "cloudLink";
  private final static String AUTHENTICATORS = "authenticators";
  private final static String TRANSPORTS = "transports";
  private final static String CHANNELS = "channels";
  private final static String COMPONENTS = "components";

  private final static String E_TAG = "ETag";

  private final static String NAME = "name";
  private final static String MODULE = "module";
  private final static String TYPE = "type";
  private final static String FACETS = "facets";
  private final static String FLAGS = "flags";
  private final static String VALUE = "value";
  private final static String PROPERTIES = "properties";
}
