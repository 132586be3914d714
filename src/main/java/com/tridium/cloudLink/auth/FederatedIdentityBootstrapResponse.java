/*
 * Turns the HTTP reply to a federated identity bootstrap call into a device code, a user code, a
 * registration URL and an absolute expiry time. The constructor reads the status code first. It
 * parses the body only when the content-type header list holds the entry "application/json". A
 * JSONException is logged at FINE and leaves the unparsed fields null. The message is closed in
 * the finally block on every path, so all results must be read through the getters afterwards.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

public class FederatedIdentityBootstrapResponse
{
  public FederatedIdentityBootstrapResponse(HttpResponseMessage message)
  {
    try
    {
      statusCode = message.getStatusCode();

      // List.contains compares whole header entries, so the entry must equal "application/json"
      // exactly for the body to be parsed.
      List<String> headers = message.getHeaders().get("content-type");
      if (headers != null && headers.contains("application/json"))
      {
        try
        {
          JSONObject data = new JSONObject(message.getBodyAsString());

          // Fields are assigned in this order, so if a later lookup throws, the earlier fields
          // stay set; a body with a device code but no userCode still leaves deviceCode filled in.
          deviceCode = data.getString(DEVICE_CODE);
          userCode = data.getString(USER_CODE);
          directRegistrationUrl = data.getString(DIRECT_REGISTRATION_URL);
          // The expiry is the local clock at parse time plus the server's relative lifetime;
          // expirationTimeInSeconds of 600 gives now plus ten minutes.
          expiration = BAbsTime.now().add(BRelTime.makeSeconds(data.getInt(EXPIRATION_TIME_IN_SECONDS)));

          // The supplier form builds the string only when FINEST is enabled, which keeps the codes
          // out of the work done at normal levels.
          log.finest(() -> String.format("Federated Identity Bootstrap response status = %d, Device Code = %s, User Code = %s, Registration URL = %s, Expiration = %s",
              statusCode, deviceCode, userCode, directRegistrationUrl, expiration));
        }
        catch (JSONException ex)
        {
          log.log(Level.FINE, "error parsing fdi bootstrap response message", ex);
        }
      }
      else
      {
        // The supplier runs inside log.config, before the finally block closes the message, so the
        // body can still be read here.
        log.config(() -> String.format(BOOTSTRAP_ERROR_MSG_TEMPLATE, "application/json",
          message.getBodyAsString()));
      }
    }
    finally
    {
      // A failure to close is swallowed so it cannot replace the result the constructor has
      // already built.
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
    // Only the status and device code are checked; userCode, the registration URL and the expiry
    // may still be null when this returns true.
    return statusCode == 200 && deviceCode != null && !deviceCode.isEmpty();
  }

  public String getDeviceCode()
  {
    return deviceCode;
  }

  public String getUserCode()
  {
    return userCode;
  }

  public String getRegistrationUrl()
  {
    return directRegistrationUrl;
  }

  public BAbsTime getExpirationTime()
  {
    return expiration;
  }

  private final static Logger log = Logger.getLogger("cloudLink.auth.federated");

  private final int statusCode;
  private String deviceCode;
  private String userCode;
  private String directRegistrationUrl;
  /**
   * Stays null when the body was not JSON or parsing stopped before the expiry key.
   */
  private BAbsTime expiration;

  private final static String DEVICE_CODE = "deviceCode";
  private final static String DIRECT_REGISTRATION_URL = "directRegistrationUrl";
  private final static String EXPIRATION_TIME_IN_SECONDS = "expirationTimeInSeconds";
  private final static String USER_CODE = "userCode";

  /**
   * Error message template when expect response format is not received
   * {1} Expected Response format
   * {2} Actual Response format received
   */
  public static final String BOOTSTRAP_ERROR_MSG_TEMPLATE =
      "Federated Identity Bootstrap response body is not in %s format, response body is %s";
}
