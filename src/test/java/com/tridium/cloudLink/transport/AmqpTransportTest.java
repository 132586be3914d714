package com.tridium.cloudLink.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.auth.BFedIdAuthenticationState;
import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BEventsChannel;
import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.heartbeat.BHealthStatusPolicy;
import com.tridium.cloudLink.util.BCompressionMode;

import javax.baja.event.BEvent;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.AmqpCloud;
import standin.cloud.CloudStandIn;
import standin.cloud.FederatedIdentityCloud;
import standin.platform.BNcsHealthStatusInfoProvider;

/** The AMQP transport of an NCS service, given its connection by a registered Federated Identity authenticator, against the cloud stand-in. */
class AmqpTransportTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private FederatedIdentityCloud fedId;
  private AmqpCloud broker;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final BFederatedIdentityAuthenticator auth = new BFederatedIdentityAuthenticator();
  private final BAmqpTransport amqp = new BAmqpTransport();
  private BCloudConnectionService ccs;
  private static final Lexicon lex = Lexicon.make("cloudLink");
  private static final String FAILED = lex.get("transport.connectionFailure").replace("{0}", "");

  @BeforeEach
  void startCloud() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true, StandardCharsets.UTF_8));
    cloud.start();
    fedId = cloud.startFederatedIdentity(443);
    broker = cloud.startAmqp(5671);
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  /**
   * Mounts a service holding the authenticator (pointed at localhost), the AMQP transport first (its connection
   * information named as the provisioning manifest names it), an HTTP transport, the messaging channel and the
   * channels, then registers the station.
   */
  private void mount(BAmqpConnectionType type, String authenticatorId, BAbstractClientChannel... channels) throws Exception
  {
    ccs = new BCloudConnectionService();
    ccs.setPlatformType("NCS");
    auth.setRegistrationHost("localhost");
    auth.setDeviceUuidDelay(BRelTime.make(100));
    ccs.getAuthenticators().add("FederatedIdentityAuthenticator", auth);
    amqp.setAuthenticatorId(authenticatorId);
    amqp.setConnectionInfoName("amqp");
    amqp.setConnectionType(type);
    amqp.setConnectRetryInterval(BRelTime.make(300));
    ccs.getTransports().add("AmqpTransport", amqp);
    ccs.getTransports().add("HttpTransport", new BHttpTransport());
    ccs.getChannels().add("MessagingChannel", new BMessagingChannel());
    for (BAbstractClientChannel channel : channels) ccs.getChannels().add(channel.getType().getTypeName(), channel);
    BehindLicence.mount(home, ccs);
    assertTrue(BehindLicence.register(auth, fedId), printed());
  }

  /** Mounts and registers, then waits for the transport to connect, as it does once the authenticator gives it a broker token. */
  private void connect(BAmqpConnectionType type, BAbstractClientChannel... channels) throws Exception
  {
    mount(type, auth.getAuthenticatorId(), channels);
    awaitConnected();
  }

  private void awaitConnected() throws InterruptedException
  {
    await(() -> amqp.isConnected() && amqp.getStatusMessage().equals(lex.get("transport.connected")) && amqp.getStatus().getBits() == 0, "connected");
  }

  private void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(20))
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + "; the cloud printed:\n" + printed());
  }

  private String printed() { return printed.toString(StandardCharsets.UTF_8); }

  private int count(String text) { return printed().split(java.util.regex.Pattern.quote(text), -1).length - 1; }

  @Test
  void connectsOverWebSocketsAndOverTls() throws Exception
  {
    connect(BAmqpConnectionType.amqpWs);
    String id = auth.getSystemId();
    assertTrue(printed().contains("websocket /api/v1/amqp [amqp]  -> accepted"), printed());
    assertTrue(printed().contains("AMQP amqpWs SASL PLAIN user station, system " + id + "  -> ok"), printed());
    assertTrue(printed().contains("AMQP amqpWs station " + id + " sender link sender_link_telemetry-" + id), printed());
    assertTrue(printed().contains("AMQP amqpWs station " + id + " receiver link receiver_link_telemetry-" + id), printed());
    assertTrue(printed().contains(" at /queues/" + id + ".station  -> opened"), printed());

    amqp.setConnectionType(BAmqpConnectionType.amqp);
    amqp.reconnect();
    await(() -> printed().contains("AMQP amqp station " + id + " receiver link"), "the TLS connection");
    awaitConnected();
    assertEquals(1, count("websocket /api/v1/amqp"));
  }

  @Test
  void eventsAndHeartbeatsGoOverTheTransportAndTheirAnswersComeBackCorrelated() throws Exception
  {
    BEventsChannel events = new BEventsChannel();
    BHeartbeatChannel heartbeats = new BHeartbeatChannel();
    BHealthStatusPolicy policy = new BHealthStatusPolicy();
    policy.setHealthStatusInfoProvider(new BNcsHealthStatusInfoProvider());
    heartbeats.getPolicies().add("HealthStatus", policy);
    connect(BAmqpConnectionType.amqpWs, events, heartbeats);
    String station = "AMQP amqpWs station " + auth.getSystemId() + ' ';

    assertTrue(events.sendEvent(new BEvent(BOrd.make("station:|slot:/Plant"), "alarm", BFacets.make("n", 1))).get(10, TimeUnit.SECONDS));
    assertTrue(heartbeats.heartbeat(policy).get(10, TimeUnit.SECONDS).isSuccess());
    amqp.setCompression(BCompressionMode.gzip);
    assertTrue(events.sendEvent(new BEvent(BOrd.make("station:|slot:/Plant"), "alarm", BFacets.make("n", 2))).get(10, TimeUnit.SECONDS));

    String out = printed();
    assertTrue(out.matches("(?s).*" + station + "sendEvent \\[[-0-9a-f]+\\] \\{[^\\n]*\"n\":1[^\\n]*  -> accepted\n.*"), out);
    assertTrue(out.matches("(?s).*" + station + "sendHealthStatus \\[[-0-9a-f]+\\] \\{.*"), out);
    assertTrue(out.matches("(?s).*" + station + "sendEvent \\[[-0-9a-f]+\\] \\(gzip\\) \\{[^\\n]*\"n\":2.*"), out);
    assertEquals(3, count("AMQP amqpWs to station " + auth.getSystemId()), out);
  }

  @Test
  void messagesFromTheCloudReachTheCallbackOfTheirKeyGzipOnesUnzipped() throws Exception
  {
    connect(BAmqpConnectionType.amqpWs);
    List<String> received = new CopyOnWriteArrayList<>();
    amqp.addMessageCallback("setPoint", m -> received.add(new String(m.getPayload(), StandardCharsets.UTF_8)));

    assertEquals(1, broker.send("other", "{\"value\":0}", false));
    assertEquals(1, broker.send("setPoint", "{\"value\":1}", false));
    assertEquals(1, broker.send("setPoint", "{\"value\":2}", true));
    await(() -> received.size() == 2, "two messages");
    assertTrue(received.containsAll(List.of("{\"value\":1}", "{\"value\":2}")), received.toString());
  }

  @Test
  void droppedConnectionReconnectsAtOnceThenBacksOffAndTheActionAndEnablingReconnect() throws Exception
  {
    connect(BAmqpConnectionType.amqpWs);
    assertEquals(1, broker.drop());
    await(() -> count("SASL PLAIN user station") == 2, "a second login");
    awaitConnected();

    broker.setRefuse(true);
    broker.drop();
    await(() -> amqp.getStatusMessage().startsWith(FAILED) && amqp.getStatus().isDown(), "the failure");
    assertFalse(amqp.isConnected());
    StringWriter spy = new StringWriter();
    amqp.spy(new SpyWriter(spy));
    assertTrue(spy.toString().contains("connectFailureCount: 1"), spy.toString());

    broker.setRefuse(false);
    amqp.reconnect();
    awaitConnected();

    amqp.setEnabled(false);
    await(() -> amqp.getStatusMessage().equals(lex.get("transport.disconnected")) && count("connection of station") == 3, "the disconnect");
    assertFalse(amqp.isConnected());
    amqp.setEnabled(true);
    awaitConnected();
  }

  @Test
  void noAuthenticatorOrARefusedTokenFailsTheConnectAndTheStationRuns() throws Exception
  {
    mount(BAmqpConnectionType.amqp, "NoSuchAuthenticator");
    amqp.reconnect();
    await(() -> amqp.getStatusMessage().equals(lex.get("transport.noAuthenticator")), "no authenticator");

    broker.setRefuse(true);
    amqp.setAuthenticatorId(auth.getAuthenticatorId());
    amqp.reconnect();
    await(() -> amqp.getStatusMessage().startsWith(FAILED), "the failure");
    assertTrue(printed().contains("AMQP amqp SASL PLAIN user station  -> refused"), printed());
    assertFalse(amqp.isConnected());
    assertFalse(ccs.isFatalFault() || amqp.getStatus().isFault());
    assertEquals(BFedIdAuthenticationState.authenticated, auth.getAuthenticationState());
  }
}
