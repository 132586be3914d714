package com.tridium.cloudLink.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.transport.BHttpTransport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mistakes a health status policy meets before anything is sent: they fail it with their cause. */
class HeartbeatPolicyFaultTest
{
  @TempDir File home;

  @AfterEach
  void stop() { BehindLicence.stop(); }

  /** Runs a health status policy of an NCS service with that endPoint, with or without an HTTP transport. */
  private BHealthStatusPolicy runPolicy(String endPoint, boolean withTransport) throws Exception
  {
    BCloudConnectionService ccs = BehindLicence.ncs(endPoint);
    if (withTransport) ccs.getTransports().add("HttpTransport", new BHttpTransport());
    BHeartbeatChannel channel = new BHeartbeatChannel();
    BHealthStatusPolicy policy = new BHealthStatusPolicy();
    channel.getPolicies().add("HealthStatus", policy);
    ccs.getChannels().add("HeartbeatChannel", channel);
    BehindLicence.mount(home, ccs);

    policy.doExecute();
    return policy;
  }

  @Test
  void passwordAuthenticatorWithoutEndPointFailsThePolicy() throws Exception
  {
    BHealthStatusPolicy policy = runPolicy("", true);
    assertFalse(policy.getLastFailure().isNull());
    assertTrue(policy.getLastSuccess().isNull());
    assertEquals("HealthStatusPolicy task failed", policy.getFaultCause());
  }

  @Test
  void transportConfigNamingNoTransportFailsThePolicyWithNoTransport() throws Exception
  {
    BHealthStatusPolicy policy = runPolicy("https://localhost:1", false);
    assertFalse(policy.getLastFailure().isNull());
    assertTrue(policy.getFaultCause().endsWith("No transport"), policy.getFaultCause());
  }
}
