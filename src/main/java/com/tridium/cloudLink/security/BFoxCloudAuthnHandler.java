package com.tridium.cloudLink.security;

import com.tridium.authn.AuthenticationClient;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxClientWebsocketBehavior;
import com.tridium.json.JSONObject;

import java.net.HttpURLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.baja.fox.authn.BFoxClientAuthnHandler;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.security.BCertificateAliasCredential;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameCredential;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Client side Fox authentication handler for cloud connections. Requires Fox over websocket and
 * sends a device access token, obtained over the cloud messaging channel, in the Fox login message.
 *
 * @see BFoxCloudCallbackHandler
 * @see BFederatedIdentityAuthenticator
 */
@NiagaraType(agent = @AgentOn(types = {"cloudLink:CloudAuthenticationScheme"}))
public class BFoxCloudAuthnHandler extends BFoxClientAuthnHandler {
  //region Fox Client handler
  @Override
  public void handleAuthentication(FoxSession session, AuthenticationClient authClient)
      throws Exception {

    BFoxClientConnection conn = (BFoxClientConnection) session.conn();
    if (!conn.getFoxOverWebsocket().equals(BFoxClientWebsocketBehavior.useWebsocketOnly)) {
      throw new FoxAuthenticationException("Fox over websocket required", session);
    }

    AuthenticationRealm realm = conn.getFoxSession();
    String authScheme = conn.getAuthenticationScheme();
    BICredentials credentials =
        authClient.requestInformation(realm, authScheme, 0, certAliasCredential);
    if (credentials == null) {
      throw new FoxAuthenticationException("Cancelled", authScheme, null, session);
    }

    if (credentials instanceof BCertificateAliasCredential) {
      certAliasCredential = (BCertificateAliasCredential) credentials;
    } else {
      throw new FoxAuthenticationException(
          "Unsupported credentials: " + credentials.getType(), authScheme, null, session);
    }

    FoxMessage login = new FoxMessage();
    login.add("token", getToken(conn, session));
    session.setState("client.tune CloudAuthnHandler send login");
    session.sendTuning("login", login);
    authClient.setPreconnectCredentials(null);
  }

  @Override
  public void setData(BIObject data) {
    if (data instanceof BUsernameCredential) {
      certAliasCredential.setUsername(((BUsernameCredential) data).getUsername());
    } else if (data instanceof BCertificateAliasCredential) {
      certAliasCredential = (BCertificateAliasCredential) data;
    } else {
      throw new UnsupportedOperationException("Data type not supported.");
    }
  }

  private String getToken(BFoxClientConnection conn, FoxSession session)
      throws FoxAuthenticationException {

    BComplex bConn = conn.getParent();
    if (bConn == null) {
      throw new FoxAuthenticationException("Unparented BFoxClientConnection", session);
    }
    BHost host = (BHost) ((BOrd) bConn.get("address")).get();
    String deviceId = ((BString) bConn.get("deviceId")).getString();

    BCloudConnectionService ccs = (BCloudConnectionService) Sys.getService(BCloudConnectionService.TYPE);
    BFederatedIdentityAuthenticator fedIdAuthenticator = (BFederatedIdentityAuthenticator) ccs.getAuthenticator("FederatedIdentity");
    Map<String, Object> props = new HashMap<>();
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      fedIdAuthenticator.addMessageHandlerProperties(null, null, props);
      return null;
    });
    BCertificateAliasAndPassword certAliasAndPass = (BCertificateAliasAndPassword) props.get("certAliasAndPassword");

    FederatedIdentityAccessTokenRequest request = new FederatedIdentityAccessTokenRequest(
        host.getHostname(), deviceId, certAliasAndPass);
    BMessagingChannel channel = (BMessagingChannel) ccs.getChannel("Messaging");
    HttpResponseMessage response = (HttpResponseMessage) AccessController.doPrivileged(
        (PrivilegedAction<IMessageResponse>) () -> channel.send("HTTP", request.toMessage(true))
    );
    if (response == null || response.getStatusCode() != HttpURLConnection.HTTP_OK) {
      throw new FoxAuthenticationException("Error requesting device token", session);
    }
    JSONObject jResponse = new JSONObject(response.getBodyAsString());
    return jResponse.getString("accessToken");
  }

  private BCertificateAliasCredential certAliasCredential = new BCertificateAliasCredential();

  //endregion Fox Client handler

  // region Types
  @Generated
  public Type getType() {
    return TYPE;
  }
  @Generated
  public static final Type TYPE = Sys.loadType(BFoxCloudAuthnHandler.class);
  //endregion Types
}
