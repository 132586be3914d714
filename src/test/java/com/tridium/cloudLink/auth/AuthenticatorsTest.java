package com.tridium.cloudLink.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.heartbeat.BHealthStatusPolicy;
import com.tridium.cloudLink.transport.BHttpTransport;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.security.BPassword;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;
import standin.platform.BNcsTokenProvider;

/** The credentials the authenticators give the messages that the HTTP transport sends to the cloud stand-in. */
class AuthenticatorsTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @BeforeEach
  void startCloud() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true, StandardCharsets.UTF_8));
    cloud.start();
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  /** Sends a health status through a service with that authenticator; gives what the cloud printed. */
  private String sendHealthStatus(BAbstractClientAuthenticator auth) throws Exception
  {
    BCloudConnectionService ccs = new BCloudConnectionService();
    ccs.setPlatformType("NCS");
    ccs.getAuthenticators().add("Authenticator", auth);
    ccs.getTransports().add("HttpTransport", new BHttpTransport());
    ccs.getChannels().add("MessagingChannel", new BMessagingChannel());
    BHeartbeatChannel heartbeat = new BHeartbeatChannel();
    BHealthStatusPolicy policy = new BHealthStatusPolicy();
    policy.getExecutionTime().set(BTimeTrigger.triggerMode, BIntervalTriggerMode.make(BRelTime.makeMinutes(1)));
    heartbeat.getPolicies().add("HealthStatus", policy);
    ccs.getChannels().add("HeartbeatChannel", heartbeat);
    BehindLicence.mount(home, ccs);

    policy.execute();
    for (long end = System.currentTimeMillis() + 10_000; policy.getLastSuccess().isNull() && System.currentTimeMillis() < end; ) Thread.sleep(20);
    assertFalse(policy.getLastSuccess().isNull(), policy.getFaultCause());
    return printed.toString(StandardCharsets.UTF_8);
  }

  @Test
  void passwordAuthenticatorGivesTheBearerTokenItHoldsForTheOperation() throws Exception
  {
    BPasswordAuthenticator auth = new BPasswordAuthenticator();
    auth.getUsernameAndPassword().setUsername("station");
    auth.getUsernameAndPassword().setPassword(BPassword.make("secret"));
    auth.setEndPoint("https://localhost:" + cloud.getPort());
    auth.add("sendHealthStatus", BString.make("health-token"));
    String out = sendHealthStatus(auth);
    assertTrue(out.matches("(?s)POST /sendHealthStatus \\{.*}  \\[Authorization: Bearer health-token]\n"), out);
  }

  @Test
  void tokenAuthenticatorGetsATokenFromTheCloudThroughTheMessagingChannelAndGivesIt() throws Exception
  {
    BNcsTokenProvider provider = new BNcsTokenProvider();
    provider.setEndPoint("https://localhost:" + cloud.getPort());
    provider.setClientId("station-1");
    provider.setClientSecret(BPassword.make("s3cret"));
    BTokenAuthenticator auth = new BTokenAuthenticator();
    auth.setTokenProvider(provider);
    String out = sendHealthStatus(auth);
    assertTrue(out.matches("(?s)POST /token \\{.*\"clientSecret\":\"s3cret\".*}\n"
      + "POST /sendHealthStatus \\{.*}  \\[Authorization: Bearer [-0-9a-f]{36}]\n"), out);
  }
}
