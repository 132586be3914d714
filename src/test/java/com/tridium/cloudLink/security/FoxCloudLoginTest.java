package com.tridium.cloudLink.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.tridium.authn.AuthenticationClient;
import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxClientWebsocketBehavior;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;
import standin.cloud.FederatedIdentityCloud;

/**
 * Fox cloud login behind the licence: a station registered at the cloud stand-in's Federated Identity endpoints (port 443)
 * logs a Fox client connection in with a device token from the cloud, and signs it in through its cloud scheme.
 */
class FoxCloudLoginTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final BFederatedIdentityAuthenticator auth = new BFederatedIdentityAuthenticator();

  /** Mounts a service of platformType NCS with its authenticator, an HTTP transport, the messaging and commands channels, and registers it. */
  @BeforeEach
  void register() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true, StandardCharsets.UTF_8));
    cloud.start();
    FederatedIdentityCloud fedId = cloud.startFederatedIdentity(443);
    BCloudConnectionService ccs = new BCloudConnectionService();
    ccs.setPlatformType("NCS");
    auth.setRegistrationHost("localhost");
    auth.setDeviceUuidDelay(BRelTime.make(100));
    ccs.getAuthenticators().add("FederatedIdentityAuthenticator", auth);
    ccs.getTransports().add("HttpTransport", new BHttpTransport());
    ccs.getChannels().add("MessagingChannel", new BMessagingChannel());
    ccs.getChannels().add("CommandsChannel", new BCommandsChannel());
    BehindLicence.mount(home, ccs);
    assertTrue(BehindLicence.register(auth, fedId), printed());
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  private String printed() { return printed.toString(StandardCharsets.UTF_8); }

  /** Logs in a Fox client connection of that behaviour, under a station of address localhost and the device id, its session joined to the server end. */
  private static void login(String deviceId, BFoxClientWebsocketBehavior websocket, FoxSession server) throws Exception
  {
    BComponent station = new BComponent();
    station.add("address", BOrd.make("ip:localhost"));
    station.add("deviceId", BString.make(deviceId));
    BFoxClientConnection conn = new BFoxClientConnection();
    conn.set(BFoxClientConnection.foxOverWebsocket, websocket);
    conn.set(BFoxClientConnection.authenticationScheme, BString.make("cloudAuthenticationScheme"));
    station.add("clientConnection", conn);
    FoxSession.connect(conn.getFoxSession(), server);
    new BFoxCloudAuthnHandler().handleAuthentication(conn.getFoxSession(), new AuthenticationClient()
    {
      public BICredentials requestInformation(AuthenticationRealm realm, String scheme, int attempt, BICredentials defaults) { return defaults; }
      public void setPreconnectCredentials(BICredentials credentials) { }
    });
  }

  @Test
  void foxConnectionOverWebsocketSendsACloudTokenThatSignsInAFoxCUser() throws Exception
  {
    BAuthenticationService service = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
    BCloudAuthenticationScheme scheme = service.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class)[0];
    BCertTrustMapping ca = new BCertTrustMapping();
    ca.setAppId("NCS-FoxC");
    ca.setCertificateAlias("NCSFederatedIdentityCA");
    ca.setExpectedJwtAudience("foxwss");
    ca.setExpectedJwtIssuer("https://localhost/");
    scheme.getTrustManager().add("fox", ca);

    String id = auth.getSystemId();
    FoxSession server = new FoxSession(null);
    login(id, BFoxClientWebsocketBehavior.useWebsocketOnly, server);
    assertTrue(printed().contains("POST /api/v1/accesstoken/devices/" + id + "/token {\"grantType\":\"mtls\",\"scope\":\"foxwss\"}"
      + "  [client certificate CN=" + id), printed());
    BFoxCloudCallbackHandler handler = new BFoxCloudCallbackHandler();
    handler.init(server);
    BUser user = service.login(scheme, handler);
    assertEquals("FoxC", user.getRoles());
    assertEquals(SlotPath.escape("cloudLink:" + id + ":FoxC"), user.getName());
  }

  @Test
  void foxConnectionNotOverWebsocketIsRefusedAndAFailedTokenRequestFailsTheLogin() throws Exception
  {
    FoxSession server = new FoxSession(null);
    Exception e = assertThrows(FoxAuthenticationException.class, () -> login(auth.getSystemId(), BFoxClientWebsocketBehavior.doNotUseWebsocket, server));
    assertEquals("Fox over websocket required", e.getMessage());
    cloud.setStatus(403);
    e = assertThrows(FoxAuthenticationException.class, () -> login(auth.getSystemId(), BFoxClientWebsocketBehavior.useWebsocketOnly, server));
    assertEquals("Error requesting device token", e.getMessage());
  }
}
