/*
 * Turns the HTTP reply to a device UUID request into a UUID string. The constructor records the
 * status and parses a JSON body when the content type is exactly "application/json". Otherwise it
 * logs the raw body at CONFIG. No JSONException is caught, so a body that fails to parse makes the
 * constructor throw after the finally block closes the message.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

public class FederatedIdentityDeviceUuidResponse
{
  public FederatedIdentityDeviceUuidResponse(HttpResponseMessage message)
  {
    try
    {
      statusCode = message.getStatusCode();

      List<String> headers = message.getHeaders().get("content-type");
      if (headers != null && headers.contains("application/json"))
      {
        JSONObject data = new JSONObject(message.getBodyAsString());
        // opt avoids an exception when the key is missing. Treating JSONObject.NULL like Java null
        // makes an explicit JSON null give no UUID. Any other value is turned into text, so 42
        // becomes "42".
        Object tmp = data.opt(DEVICE_UUID);
        deviceUuid = tmp != null && tmp != JSONObject.NULL ? tmp.toString() : null;

        // The supplier builds the string only when FINEST is loggable.
        log.finest(() -> String.format("Federated Identity Device UUID response status = %d, Device UUID = %s",
            statusCode, deviceUuid));
      }
      else
      {
        // The supplier runs inside log.config, before the message is closed, so the body is still
        // readable.
        log.config(() -> String.format(DEVICE_UUID_ERROR_MSG_TEMPLATE, "application/json",
            message.getBodyAsString()));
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

  public boolean isSuccessful()
  {
    // Success needs status 200 and a non-empty UUID; an empty string counts as failure.
    return statusCode == 200 && deviceUuid != null && !deviceUuid.isEmpty();
  }

  public String getDeviceUuid()
  {
    return deviceUuid;
  }

  protected final static Logger log = Logger.getLogger("cloudLink.auth.federated");

  private final int statusCode;
  private String deviceUuid;

  private final static String DEVICE_UUID = "deviceUuid";

  /**
   * Error message template when expect response format is not received
   * {1} Expected Response format
   * {2} Actual Response format received
   */
  public static final String DEVICE_UUID_ERROR_MSG_TEMPLATE =
      "Federated Identity Device UUID response body is not in %s format, response body is %s";
}
