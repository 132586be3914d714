package com.tridium.cloudLink.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.audit.BCloudAuditRecord;
import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BMessagingChannel;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;
import standin.cloud.FederatedIdentityCloud;
import standin.cloud.TunnelCloud;

/** The Niagara Remote transport of an NCS service, with the device certificate of a registered Federated Identity authenticator, against the cloud stand-in's tunnel endpoint. */
class NiagaraRemoteTransportTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private FederatedIdentityCloud fedId;
  private TunnelCloud tunnel;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final BFederatedIdentityAuthenticator auth = new BFederatedIdentityAuthenticator();
  private final BNiagaraRemoteTransport remote = new BNiagaraRemoteTransport();
  private BCloudConnectionService ccs;
  private BWebService web;
  private static final Lexicon lex = Lexicon.make("cloudLink");

  @BeforeEach
  void startCloud() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true, StandardCharsets.UTF_8));
    cloud.start();
    fedId = cloud.startFederatedIdentity(443);
    tunnel = cloud.startTunnel();
    remote.setConnectRetryInterval(BRelTime.make(300));
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  /** Mounts the service and the station's web service, whose valid host headers are set to those given. */
  private void mount(BCloudConnectionService service, String validHostHeaders) throws Exception
  {
    ccs = service;
    BehindLicence.mount(home, ccs);
    web = (BWebService) Sys.getService(BWebService.TYPE);
    web.getHostHeaderValidationSettings().setValidHostHeaders(validHostHeaders);
  }

  /** Mounts a service holding the authenticator pointed at localhost, registers the station, then adds the transport, which configures the web service. */
  private void mountRegistered(String validHostHeaders) throws Exception
  {
    BCloudConnectionService service = new BCloudConnectionService();
    service.setPlatformType("NCS");
    auth.setRegistrationHost("localhost");
    auth.setDeviceUuidDelay(BRelTime.make(100));
    service.getAuthenticators().add("FederatedIdentityAuthenticator", auth);
    service.getTransports().add("HttpTransport", new BHttpTransport());
    service.getChannels().add("MessagingChannel", new BMessagingChannel());
    mount(service, validHostHeaders);
    assertTrue(BehindLicence.register(auth, fedId), printed());
    remote.setAuthenticatorId(auth.getAuthenticatorId());
    ccs.getTransports().add("NiagaraRemoteTransport", remote);
    await(() -> validHostHeaders().contains(".remote"), "the remote host name");
  }

  private String validHostHeaders() { return web.getHostHeaderValidationSettings().getValidHostHeaders(); }

  private void awaitConnected(int tunnels) throws InterruptedException
  {
    await(() -> count("/api/v1/nctunnel/ [client certificate CN=" + auth.getSystemId() + "]  -> accepted") == tunnels && remote.isConnected()
      && remote.getStatusMessage().equals(lex.get("transport.connected")) && remote.getStatus().getBits() == 0, "connected");
  }

  private void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(20))
      if (System.currentTimeMillis() > end)
        throw new AssertionError("Timed out waiting for " + what + "; the transport says " + remote.getStatusMessage() + ", " + remote.getStatus() + ", connected " + remote.isConnected() + "; the cloud printed:\n" + printed());
  }

  private String printed() { return printed.toString(StandardCharsets.UTF_8); }

  private int count(String text) { return printed().split(java.util.regex.Pattern.quote(text), -1).length - 1; }

  /** The records of the Cloud Audit History. */
  private static List<BCloudAuditRecord> audit()
  {
    List<BCloudAuditRecord> records = new ArrayList<>();
    try (HistoryDatabaseConnection db = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase().getDbConnection(null))
    {
      db.timeQuery(db.getHistory(BHistoryId.make(Sys.getStation().getStationName(), "CloudAuditHistory")), null, null).cursor()
        .forEach(r -> records.add((BCloudAuditRecord) r));
    }
    return records;
  }

  @Test
  void tunnelConnectsOnceTheWebServerStartsCarriesARemoteSessionToItAndFollowsTheWebServer() throws Exception
  {
    mountRegistered("station.example");
    String id = auth.getSystemId();
    assertEquals("station.example," + id + ".remote,localhost", validHostHeaders());
    assertFalse(remote.isConnected());

    web.getWebServer().doRestart(null);
    awaitConnected(1);
    List<String> answers = tunnel.open("/Services/CloudConnectionService/transports/NiagaraRemoteTransport/statusMessage", "/No/Such");
    assertTrue(answers.get(0).startsWith("HTTP/1.1 200 ") && answers.get(0).endsWith("\r\n\r\nConnected\n"), answers.get(0));
    assertTrue(answers.get(1).startsWith("HTTP/1.1 404 "), answers.get(1));
    // the session of two streams is audited once
    List<BCloudAuditRecord> records = audit();
    assertEquals(1, records.size());
    assertEquals("Niagara Remote session opened", records.get(0).getOperation());
    assertTrue(printed().contains("session " + records.get(0).getOperationId() + ": GET /No/Such  -> HTTP/1.1 404"), printed());

    web.setEnabled(false);
    await(() -> !remote.isConnected() && remote.getStatusMessage().equals(lex.get("transport.disconnected"))
      && printed().contains("tunnel of station " + id + " closed"), "the disconnect");
    web.setEnabled(true);
    awaitConnected(2);

    assertTrue(remote.certificateUpdate(BString.make("FedId_" + id)).getBoolean());
    awaitConnected(3);
  }

  @Test
  void tunnelRefusedByTheCloudFailsWithItsAnswerAndADroppedOneReconnects() throws Exception
  {
    mountRegistered("");
    assertEquals(auth.getSystemId() + ".remote,localhost", validHostHeaders());
    cloud.setStatus(503);
    web.getWebServer().doRestart(null);
    // refused, and again at once as the status goes down
    await(() -> count("/api/v1/nctunnel/ [client certificate CN=" + auth.getSystemId() + "]  -> refused") == 2
      && remote.getStatusMessage().startsWith(lex.get("transport.connectionFailure").replace("{0}", ""))
      && remote.getStatusMessage().contains("503") && remote.getStatus().isDown(), "the refusals");
    assertFalse(remote.isConnected());

    cloud.setStatus(200);
    remote.reconnect();
    awaitConnected(1);
    assertEquals(1, tunnel.drop());
    awaitConnected(2);
  }

  @Test
  void withoutItsAuthenticatorOrADeviceCertificateTheTransportDoesNotConnect() throws Exception
  {
    BCloudConnectionService service = BehindLicence.ncs("https://localhost:" + cloud.getPort());
    remote.setAuthenticatorId("NoSuchAuthenticator");
    service.getTransports().add("NiagaraRemoteTransport", remote);
    mount(service, "");
    await(() -> remote.get("webServerStateLink") != null, "the web server configured");
    web.getWebServer().doRestart(null);
    await(() -> remote.getStatusMessage().equals(lex.get("transport.noAuthenticator")), "no authenticator");

    remote.setAuthenticatorId(ccs.getAuthenticators().getAuthenticators().get(0).getAuthenticatorId());
    remote.reconnect();
    await(() -> remote.getStatusMessage().equals(lex.get("transport.badConnectionInfo")), "no device certificate");
    assertFalse(remote.isConnected());
    assertEquals("", validHostHeaders());
  }
}
