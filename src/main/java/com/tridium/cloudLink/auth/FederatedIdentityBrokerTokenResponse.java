/*
 * Turns the HTTP reply to a broker token request into a BPassword access token and an absolute
 * expiry time. The constructor records the status. A reply without a JSON content type is logged
 * at INFO and the constructor returns early, leaving the token null. A JSON body is read for
 * accessToken and expiresIn, and parse errors are logged at FINE. The message is closed in the
 * finally block whichever path is taken.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

public class FederatedIdentityBrokerTokenResponse
{
  public FederatedIdentityBrokerTokenResponse(HttpResponseMessage message)
  {
    try
    {
      statusCode = message.getStatusCode();

      List<String> headers = message.getHeaders().get("content-type");
      if (headers == null || !headers.contains("application/json"))
      {
        // Only the first content-type value is logged, and only when one exists; the return still
        // runs the finally block that closes the message.
        log.info("device provisioning response, expected JSON" + (headers != null && !headers.isEmpty() ? " but got " + headers.get(0) : ""));
        return;
      }

      try
      {
        JSONObject data = new JSONObject(message.getBodyAsString());

        // The token is stored before the expiry is read, so a body lacking expiresIn leaves a
        // token set with a null expiration.
        token = BPassword.make(data.getString(ACCESS_TOKEN));

        // expiresIn is relative seconds; a value of 3600 gives an expiry one hour after this
        // response was parsed.
        expiration = BAbsTime.now().add(BRelTime.makeSeconds(data.getInt(EXPIRES_IN)));
      }
      catch (JSONException ex)
      {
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

  public boolean isSuccessful()
  {
    // Success needs status 200 and a parsed token; the expiration is not checked and may be null.
    return statusCode == 200 && token != null;
  }

  public BPassword getToken()
  {
    return token;
  }

  public BAbsTime getExpiration()
  {
    return expiration;
  }

  private final static Logger log = Logger.getLogger("cloudLink.auth.federated");

  private final int statusCode;
  private BPassword token;
  private BAbsTime expiration;

  private final static String ACCESS_TOKEN = "accessToken";
  private final static String EXPIRES_IN = "expiresIn";
}
