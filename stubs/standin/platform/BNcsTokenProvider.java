// Stand-in for the product's NCS platform module (not available): its bearer token provider for the token authenticator.
package standin.platform;

import com.tridium.cloudLink.auth.BAbstractTokenProvider;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONObject;
import java.util.Optional;
import java.util.logging.Logger;
import javax.baja.security.BPassword;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Gets a bearer token from the cloud: a JSON POST of the client id and secret to endPoint + "/token",
 * sent through the messaging channel's HTTP transport; the answer {"token": ..., "expiresIn": seconds}
 * is kept until it expires.
 */
public class BNcsTokenProvider extends BAbstractTokenProvider
{
  public static final Property endPoint = newProperty(0, BString.DEFAULT, null);
  public static final Property clientId = newProperty(0, BString.DEFAULT, null);
  public static final Property clientSecret = newProperty(0, BPassword.DEFAULT, null);

  public String getEndPoint() { return getString(endPoint); }
  public void setEndPoint(String v) { setString(endPoint, v, null); }
  public String getClientId() { return getString(clientId); }
  public void setClientId(String v) { setString(clientId, v, null); }
  public BPassword getClientSecret() { return (BPassword) get(clientSecret); }
  public void setClientSecret(BPassword v) { set(clientSecret, v, null); }

  @Override
  public synchronized Optional<String> getToken(BMessagingChannel requester)
  {
    if (token != null && System.currentTimeMillis() < expires) return Optional.of(token);
    if (requester == null || !canAuthenticate()) return Optional.empty();
    HttpRequestMessage request = new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, NcsMessageHandler.url(this, "token"), null)
      .mimeType("application/json")
      .body(new JSONObject().put("clientId", getClientId()).put("clientSecret", getClientSecret().getValue()).toString())
      .build();
    IMessageResponse response = requester.send("HTTP", request);
    if (response == null)
    {
      log.warning("The cloud gave no token");
      return Optional.empty();
    }
    JSONObject answer = NcsMessageHandler.answer(response);
    token = answer.getString("token");
    // renew a little before the cloud's expiry
    expires = System.currentTimeMillis() + Math.max(0, answer.getInt("expiresIn") - 30) * 1000L;
    return Optional.of(token);
  }

  @Override
  public boolean canAuthenticate() { return !getEndPoint().isEmpty() && !getClientId().isEmpty(); }

  private static final Logger log = Logger.getLogger("cloudLinkPlatform.ncs");
  private String token;
  private long expires;

  public static final Type TYPE = Sys.loadType(BNcsTokenProvider.class);
  @Override public Type getType() { return TYPE; }
}
