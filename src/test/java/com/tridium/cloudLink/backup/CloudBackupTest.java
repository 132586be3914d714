package com.tridium.cloudLink.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.auth.FederatedIdentityTest.BRecorder;
import com.tridium.cloudLink.channel.BBackupChannel;
import com.tridium.cloudLink.file.BEncryptedDistributionFile;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.nre.security.PBEEncryptingOutputStream;
import com.tridium.nre.security.SecretChars;
import com.tridium.sys.station.Station;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmService;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudModels;
import standin.cloud.CloudStandIn;

/** The backup channel of an NCS service uploading backups of the station to the cloud stand-in. */
class CloudBackupTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private BCloudBackupPolicyContainer policies;
  private BCloudBackupPolicy policy;

  @BeforeEach
  void mount() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(new ByteArrayOutputStream()));
    cloud.start();
    BBackupChannel channel = new BBackupChannel();
    policies = channel.getPolicies();
    policy = policies.getDefaultBackupPolicy();
    policy.setInitialRetryInterval(2);
    BCloudConnectionService ccs = BehindLicence.mountNcs(home, "https://localhost:" + cloud.getPort(), channel);
    ((BHttpTransport) ccs.getTransports().getTransports().get(0)).setMessageRetries(0);
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  private static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Executes the policy, or lets the container retry it, and waits for its outcome and the end of its job. */
  private void run(Runnable start) throws Exception
  {
    String before = policy.getLastSuccess().encodeToString() + policy.getLastFailure().encodeToString();
    start.run();
    assertTrue(BehindLicence.await(() -> !before.equals(policy.getLastSuccess().encodeToString() + policy.getLastFailure().encodeToString())));
    assertTrue(BehindLicence.await(() -> !BCloudBackupPolicy.jobRunning.get()));
  }

  @Test
  void aBackupUploadsTheStationLessTheExcludedFilesAsAnEdist2WithItsNote() throws Exception
  {
    write(new File(home, "config.bog.backup1"), "old config");
    write(new File(home, "shared/notes.txt"), "notes");
    write(new File(home, "shared/station.lock"), "lock");
    write(new File(home, "webFileCache/cached.js"), "cache");
    policy.setBackupNote("before the upgrade");
    policy.getEncryptionKey().setEncryptionKeyType(BCloudBackupEncryptionKeyType.password);
    policy.getEncryptionKey().setPassword(BPassword.make("Backup-Passw0rd"));
    Station.saveSync();

    run(policy::execute);
    assertFalse(policy.getLastSuccess().isNull());
    assertEquals(1, cloud.getModels().getBackups().size());
    CloudModels.Backup backup = cloud.getModels().getBackups().get(0);
    assertEquals("before the upgrade", backup.metadata.getString("note"));

    // the backup fetched from the cloud into the station's file space decrypts to a .dist of the station
    new File(home, "fetched").mkdirs();
    Files.write(new File(home, "fetched/station.edist2").toPath(), backup.file);
    BEncryptedDistributionFile edist = (BEncryptedDistributionFile) BOrd.make("file:^fetched/station.edist2").get();
    assertEquals("file:^fetched/station.dist", edist.decryptToDist("Backup-Passw0rd", null));
    assertTrue(edist.isDistFileAvailable(null));
    Set<String> entries = new TreeSet<>();
    try (ZipFile dist = new ZipFile(new File(home, "fetched/station.dist")))
    {
      dist.stream().forEach(e -> entries.add(e.getName()));
    }
    assertTrue(entries.contains("shared/notes.txt") && entries.contains("config.bog"), entries.toString());
    assertFalse(entries.contains("shared/station.lock") || entries.contains("config.bog.backup1") || entries.contains("webFileCache/cached.js"), entries.toString());
  }

  @Test
  void anEdist2WithAWrongPassphraseLeavesNoDist() throws Exception
  {
    File f = new File(home, "station.edist2");
    try (OutputStream out = new PBEEncryptingOutputStream(new FileOutputStream(f), new SecretChars("right".toCharArray(), true)))
    {
      out.write("a distribution".getBytes(StandardCharsets.UTF_8));
    }
    BEncryptedDistributionFile edist = (BEncryptedDistributionFile) BOrd.make("file:^station.edist2").get();

    assertEquals("", edist.decryptToDist("wrong", null));
    assertFalse(edist.isDistFileAvailable(null));
    assertEquals(Set.of("station.edist2"), Set.of(home.list((dir, name) -> name.startsWith("station."))));
  }

  @Test
  void aBackupWhileTheCloudIsDownAlarmsAndIsRetriedAfterItsInitialRetryInterval() throws Exception
  {
    BRecorder alarms = new BRecorder();
    BAlarmService alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    alarmService.add("recorder", alarms);
    alarms.linkTo(alarmService.getDefaultAlarmClass(), BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    cloud.setStatus(503);
    run(policy::execute);
    assertTrue(policy.getStatus().isFault() && policy.getStatus().isAlarm());
    assertTrue(alarms.records.get(0).getAlarmData().gets("msgText", "").startsWith(Lexicon.make("cloudLink").get("backup.failure")));

    cloud.setStatus(200);
    policies.retryFailedBackups();
    assertEquals(BDescriptorState.idle, policy.getState());
    BAbsTime failed = policy.getLastFailure();
    run(policies::retryFailedBackups);
    assertTrue(policy.getLastSuccess().isAfter(failed));
    assertEquals(1, cloud.getModels().getBackups().size());
    assertTrue(BehindLicence.await(() -> !policy.getStatus().isFault() && !policy.getStatus().isAlarm()));
  }
}
