package com.tridium.cloudLink.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.cloudLink.util.IValueWrapper;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;
import standin.cloud.FederatedIdentityCloud;

/** The Federated Identity authenticator of an NCS service, against the cloud stand-in's endpoints on port 443 of localhost. */
public class FederatedIdentityTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private FederatedIdentityCloud fedId;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final BFederatedIdentityAuthenticator auth = new BFederatedIdentityAuthenticator();
  private BCloudConnectionService ccs;
  private static final Lexicon lex = Lexicon.make("cloudLink");

  @BeforeEach
  void startCloud() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true, StandardCharsets.UTF_8));
    cloud.start();
    fedId = cloud.startFederatedIdentity(443);
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  /** Mounts a service holding the authenticator (pointed at localhost), then the other one, an HTTP transport and the messaging channel. */
  private void mount(BAbstractClientAuthenticator other) throws Exception
  {
    ccs = new BCloudConnectionService();
    ccs.setPlatformType("NCS");
    auth.setRegistrationHost("localhost");
    auth.setDeviceUuidDelay(BRelTime.make(100));
    ccs.getAuthenticators().add("FederatedIdentityAuthenticator", auth);
    if (other != null) ccs.getAuthenticators().add("Old", other);
    ccs.getTransports().add("HttpTransport", new BHttpTransport());
    ccs.getChannels().add("MessagingChannel", new BMessagingChannel());
    BehindLicence.mount(home, ccs);
  }

  /** Mounts the service, starts the registration, completes it at the cloud and waits for the device certificates. */
  private void register() throws Exception
  {
    mount(null);
    assertTrue(BehindLicence.register(auth, fedId), printed());
  }

  private static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(20))
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
  }

  private String printed() { return printed.toString(StandardCharsets.UTF_8); }

  private static IKeyStore keyStore() { return CertManagerFactory.getInstance().getKeyStore(); }

  /** The serial number of the certificate under the alias, in hex. */
  private static String serial(String alias)
  {
    try
    {
      return keyStore().getCertificate(alias).getSerialNumber().toString(16);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static boolean opens(String alias, String password)
  {
    try
    {
      return keyStore().getKey(alias, password.toCharArray()) != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @Test
  void registrationBringsTheDeviceCertificatesAndAuthenticates() throws Exception
  {
    mount(null);
    auth.startRegistration();
    await(() -> !auth.getUserCode().isEmpty(), "user code");
    assertFalse(auth.getDeviceCode().isEmpty());
    assertTrue(auth.getUserRegistrationUrl().toString().endsWith("/register?userCode=" + auth.getUserCode()), auth.getUserRegistrationUrl().toString());
    assertTrue(auth.getCodeExpiration().getMillis() > System.currentTimeMillis());
    await(() -> printed().contains("-> 400  (Authorization pending)"), "a pending poll");
    assertEquals(BFedIdRegistrationState.unregistered, auth.getRegistrationState());

    assertTrue(fedId.register(auth.getUserCode()));
    await(() -> auth.getAuthenticationState() == BFedIdAuthenticationState.authenticated, "authenticated");
    String id = auth.getSystemId();
    assertEquals(BFedIdRegistrationState.registered, auth.getRegistrationState());
    assertTrue(keyStore().isKeyEntry("FedIdBootstrap_" + id));
    assertTrue(keyStore().isKeyEntry("FedId_" + id));
    assertEquals(fedId.getCaCertificate(), CertManagerFactory.getInstance().getUserTrustStore().getCertificate("NCSFederatedIdentityCA"));
    assertEquals("FedId_" + id, auth.getCertAlias());
    // the rolling certificate's request was made with the bootstrap certificate
    assertTrue(printed().contains("POST /api/v1/certificate/rolling (certificate signing request)  [client certificate CN=" + id
      + " serial " + serial("FedIdBootstrap_" + id) + "]  -> 200"), printed());
  }

  @Test
  void brokerTokenIsReusedUntilItExpiresAndAFailedAnswerIsNotKept() throws Exception
  {
    fedId.setValidity("token", 1_500);
    register();
    cloud.setStatus(202);
    assertTrue(auth.getConnectionInfo("amqp").isEmpty());
    cloud.setStatus(200);
    Map<String, IValueWrapper<?>> info = auth.getConnectionInfo("amqp");
    assertEquals(auth.getSystemId(), info.get("id").getValue());
    assertEquals("localhost", info.get("hostName").getValue());
    assertTrue(info.containsKey("amqpConfiguration"));
    String token = ((BPassword) info.get("token").getValue()).getValue();
    assertEquals(3, token.split("\\.").length, token);
    assertEquals(token, ((BPassword) auth.getConnectionInfo("amqp").get("token").getValue()).getValue());
    assertEquals(2, printed().split("POST /api/v1/accesstoken/broker/token").length - 1, printed());
    await(() -> !token.equals(((BPassword) auth.getConnectionInfo("amqp").get("token").getValue()).getValue()), "a new token");

    info = auth.getConnectionInfo("https");
    assertEquals("localhost", info.get("hostName").getValue());
    assertEquals("FedId_" + auth.getSystemId(), ((BCertificateAliasAndPassword) info.get("certAliasAndPassword").getValue()).getAlias());
  }

  @Test
  void provisioningAppliesTheManifestAndSavesTheStationAndAnUnchangedOneChangesNothing() throws Exception
  {
    File manifest = new File(home, "manifest.json");
    Files.writeString(manifest.toPath(), "{\"cloudLink\": {"
      + "\"authenticators\": [{\"name\": \"PasswordAuthenticator\", \"module\": \"cloudLink\", \"type\": \"PasswordAuthenticator\", \"facets\": \"\", \"flags\": \"\","
      + " \"properties\": [{\"name\": \"endPoint\", \"module\": \"baja\", \"type\": \"String\", \"value\": \"https://localhost:8443\"}]}],"
      + "\"transports\": [{\"name\": \"HttpTransport\", \"module\": \"cloudLink\", \"type\": \"HttpTransport\","
      + " \"properties\": [{\"name\": \"readTimeout\", \"module\": \"baja\", \"type\": \"Integer\", \"value\": 45000}]}],"
      + "\"channels\": [{\"name\": \"HeartbeatChannel\", \"module\": \"cloudLink\", \"type\": \"HeartbeatChannel\"}],"
      + "\"components\": [{\"name\": \"channels\", \"module\": \"cloudLink\", \"type\": \"NoSuchFolder\"},"
      + " {\"name\": \"site\", \"module\": \"baja\", \"type\": \"String\", \"value\": \"north\", \"facets\": \"multiLine=baja:Boolean:true\", \"flags\": \"h\"},"
      + " {\"name\": \"prog\", \"module\": \"program\", \"type\": \"Program\", \"facets\": \"\", \"flags\": \"\"}]}}");
    fedId.setManifest(manifest);
    register();
    // the manifest's ETag is kept, once the service holds what it names
    await(() -> !auth.getProvisioning().getConfigurationIdentifier().isEmpty(), "the manifest's ETag");

    assertEquals("https://localhost:8443", ((BPasswordAuthenticator) ccs.getAuthenticators().get("PasswordAuthenticator")).getEndPoint());
    assertEquals(45000, ((BHttpTransport) ccs.getTransports().get("HttpTransport")).getReadTimeout());
    assertEquals("cloudLink:HeartbeatChannel", ccs.getChannels().get("HeartbeatChannel").getType().toString());
    assertEquals("north", ccs.get("site").toString());
    assertTrue(ccs.getFacets(ccs.getSlot("site")).getb("multiLine", false));
    assertTrue(ccs.getFlags(ccs.getSlot("site")) != 0);
    assertNull(ccs.get("prog"));
    assertTrue(((BMessagingChannel) ccs.getChannel("Messaging")).getChannelConfig().getProperty("HTTP") != null);
    String etag = auth.getProvisioning().getConfigurationIdentifier();
    await(() -> new File(home, "config.bog").exists(), "the saved station");
    assertTrue(Files.readString(new File(home, "config.bog").toPath()).contains("north"));

    ccs.set("site", BString.make("south"));
    auth.deviceProvisioning();
    await(() -> printed().contains("manifests   [client certificate") && printed().endsWith("-> 304\n"), "a 304 answer");
    assertEquals("south", ccs.get("site").toString());
    assertEquals(etag, auth.getProvisioning().getConfigurationIdentifier());
  }

  @Test
  void revokedRollingCertificateDisablesTheServiceOnlyForCessationOfOperation() throws Exception
  {
    register();
    BigInteger serial = new BigInteger(serial("FedId_" + auth.getSystemId()), 16);
    auth.checkOcsp();
    await(() -> printed().contains("/ocsp (OCSP request)  -> 200"), "an OCSP check");
    assertTrue(fedId.revoke(serial, 1));
    auth.checkOcsp();
    await(() -> printed().split("OCSP request").length == 3, "a second OCSP check");
    assertTrue(ccs.getEnabled());

    assertTrue(fedId.revoke(serial, 5));
    auth.checkOcsp();
    await(() -> !ccs.getEnabled(), "the service disabled");
    await(() -> ccs.getFaultCause().equals(lex.get("fdi.cert.revoked")), "the revoked fault");
  }

  @Test
  void expiringCertificatesAreRenewedAndAFailedRenewalNearExpiryRaisesAnAlarmUntilOneSucceeds() throws Exception
  {
    fedId.setValidity("rolling", 3 * 86_400_000L);
    fedId.setValidity("bootstrap", 20 * 86_400_000L);
    register();
    BRecorder alarms = new BRecorder();
    BAlarmService alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    alarmService.add("recorder", alarms);
    alarms.linkTo(alarmService.getDefaultAlarmClass(), BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    String rolling = "FedId_" + auth.getSystemId(), bootstrap = "FedIdBootstrap_" + auth.getSystemId();
    String rolling1 = serial(rolling), bootstrap1 = serial(bootstrap);

    auth.checkCertExpiration();
    await(() -> !serial(rolling).equals(rolling1) && !serial(bootstrap).equals(bootstrap1), "renewed certificates");
    // the HTTP transport took the renewed certificate for its next request
    auth.deviceProvisioning();
    await(() -> printed().contains("serial " + serial(rolling) + "]  -> 404"), "a request with the renewed certificate");
    assertTrue(alarms.records.isEmpty());

    cloud.setStatus(500);
    auth.checkCertExpiration();
    await(() -> auth.getStatus().isAlarm(), "the alarm");
    assertEquals(1, alarms.records.size());
    String text = alarms.records.get(0).getAlarmData().gets("msgText", "");
    assertTrue(text.startsWith(lex.get("fdi.cert.failure")) && text.contains(lex.get("fdi.cert.expiration.rolling")), text);

    cloud.setStatus(200);
    await(() -> !auth.getStatus().isAlarm(), "the alarm cleared");
    await(() -> alarms.records.size() == 2, "the return to normal");
    assertEquals(lex.get("fdi.cert.success"), alarms.records.get(1).getAlarmData().gets("msgText", ""));
    assertTrue((auth.getStatus().getBits() & BStatus.UNACKED_ALARM) != 0);
    assertTrue(auth.ackAlarm(alarms.records.get(0)).getBoolean());
    assertEquals(0, auth.getStatus().getBits() & BStatus.UNACKED_ALARM);
  }

  @Test
  void certificatePasswordReKeysBothEntriesAndItAndTheRegistrationHostAreGuarded() throws Exception
  {
    register();
    String rolling = "FedId_" + auth.getSystemId(), bootstrap = "FedIdBootstrap_" + auth.getSystemId();
    auth.setCertificatePassword(BPassword.make("Cert1ficatePw"));
    await(() -> opens(rolling, "Cert1ficatePw") && opens(bootstrap, "Cert1ficatePw"), "re-keyed entries");
    assertFalse(opens(rolling, "") || opens(bootstrap, ""));

    BUser operator = new BUser(), admin = new BUser();
    admin.setBoolean(BUser.superUser, true, null);
    assertThrows(RuntimeException.class, () -> auth.set(BFederatedIdentityAuthenticator.certificatePassword, BPassword.make("weak"), new BasicContext(admin)));
    assertTrue(auth.getCertificatePassword().validate(BPassword.make("Cert1ficatePw")));
    assertThrows(RuntimeException.class, () -> auth.set(BFederatedIdentityAuthenticator.registrationHost, BString.make("elsewhere"), new BasicContext(operator)));
    auth.set(BFederatedIdentityAuthenticator.registrationHost, BString.make("elsewhere"), new BasicContext(admin));
    assertEquals("elsewhere", auth.getRegistrationHost());
  }

  @Test
  void migratedAuthenticatorTakesTheOldOnesPlace() throws Exception
  {
    BFederatedIdentityAuthenticator old = new BFederatedIdentityAuthenticator();
    auth.add(BFederatedIdentityAuthenticator.P_MIGRATED_FROM, BOrd.make("station:|slot:/Services/CloudConnectionService/authenticators/Old"));
    mount(old);
    BComponent http = ccs.getTransports().get("HttpTransport").asComponent();
    await(() -> !old.isMounted() && Arrays.stream(http.getLinks()).allMatch(l -> l.getSourceComponent() == auth), "the old authenticator and its links removed");
    assertEquals(1, http.getLinks().length);
    assertEquals("Old", auth.getName());
    assertNull(auth.getProperty(BFederatedIdentityAuthenticator.P_MIGRATED_FROM));
    assertEquals(List.of(auth), ccs.getAuthenticators().getAuthenticators());
    StringWriter spy = new StringWriter();
    ((BMessagingChannel) ccs.getChannel("Messaging")).getChannelConfig().get("HTTP").asComponent().spy(new SpyWriter(spy));
    assertTrue(spy.toString().contains("CachedAuthenticatorHandleOrd: " + auth.getHandleOrd()), spy.toString());
  }

  @Test
  void registrationAgainstACloudAnsweringAnErrorLeavesTheStationUnregisteredWithTheMessage() throws Exception
  {
    mount(null);
    cloud.setStatus(503);
    auth.startRegistration();
    await(() -> !auth.getStatusMessage().isEmpty(), "the status message");
    assertEquals(lex.get("fdi.generalError"), auth.getStatusMessage());
    assertEquals(BFedIdRegistrationState.unregistered, auth.getRegistrationState());
    assertTrue(auth.getUserCode().isEmpty());
    cloud.setStatus(200);
    auth.startRegistration();
    await(() -> !auth.getUserCode().isEmpty(), "a user code once the cloud answers");
  }

  /** Keeps the alarms routed to it. */
  public static class BRecorder extends BAlarmRecipient
  {
    public final List<BAlarmRecord> records = new CopyOnWriteArrayList<>();
    @Override public void handleAlarm(BAlarmRecord record) { records.add(record); }
    public static final Type TYPE = Sys.loadType(BRecorder.class);
    @Override public Type getType() { return TYPE; }
  }
}
