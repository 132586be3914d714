package com.tridium.cloudLink.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.testDriver.TestDriver;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;
import standin.platform.BNcsHealthStatusInfoProvider;

/** A health status policy of the heartbeat channel sending the station's health to the cloud stand-in. */
class HealthStatusPolicyTest
{
  @TempDir File home;
  private CloudStandIn cloud;

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  private static void await(BooleanSupplier done) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) Thread.sleep(20);
    assertTrue(done.getAsBoolean());
  }

  @Test
  void policyRunByHandSendsTheDevicesHealthAndFailsWithTheCloudDown() throws Exception
  {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true, StandardCharsets.UTF_8));
    cloud.start();
    BHeartbeatChannel channel = new BHeartbeatChannel();
    BHealthStatusPolicy policy = new BHealthStatusPolicy();
    policy.setHealthStatusInfoProvider(new BNcsHealthStatusInfoProvider());
    // left on its default manual trigger: with nothing scheduled the answer is awaited for four minutes
    channel.getPolicies().add("HealthStatus", policy);
    BehindLicence.mountNcs(home, "https://localhost:" + cloud.getPort(), channel);
    TestDriver.BTestNetwork network = new TestDriver.BTestNetwork();
    network.add("Ahu1", new TestDriver.BTestDevice());
    Sys.getStation().add("TestNetwork", network);

    policy.execute(); // what the trigger posts when it fires
    await(() -> !policy.getLastSuccess().isNull());
    String out = printed.toString(StandardCharsets.UTF_8);
    assertTrue(out.startsWith("POST /sendHealthStatus ") && out.contains("\"TestNetwork/Ahu1\":\"{ok}\""), out);
    assertFalse(policy.getStatus().isFault());

    cloud.stop();
    BAbsTime success = policy.getLastSuccess();
    policy.execute();
    await(() -> policy.getLastFailure().isAfter(success));
    assertTrue(policy.getStatus().isFault());
    assertTrue(policy.getFaultCause().contains("Failed to connect"), policy.getFaultCause());
  }
}
