package com.tridium.cloudLink.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.alarm.BCloudLinkAlarmRecipient;
import com.tridium.json.JSONObject;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.ext.BOutOfRangeAlarmExt;
import javax.baja.control.BNumericWritable;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;
import standin.platform.BNcsAlarmChannelConfig;

/**
 * The alarms channel of an NCS service sending the alarms of /Plant/a (a numeric point with an
 * out-of-range alarm extension, cloud id "cloud-a") and the alarm counts to the cloud stand-in.
 */
class AlarmsChannelTest
{
  @TempDir File home;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private CloudStandIn cloud;
  private BAlarmsChannel channel;
  private BAlarmService alarmService;
  private BNumericWritable point;

  @BeforeEach
  void mount() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true));
    cloud.start();
    channel = new BAlarmsChannel();
    BehindLicence.mountNcs(home, "https://localhost:" + cloud.getPort(), channel);
    alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    BFolder plant = new BFolder();
    point = new BNumericWritable();
    point.add("alarm", new BOutOfRangeAlarmExt());
    plant.add("a", point);
    TagUtil.addCloudId(point, "cloud-a");
    Sys.getStation().add("Plant", plant);
    plant.start();
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  private void write(double value) { point.set("in10", new BStatusNumeric(value)); }

  private static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    assertTrue(BehindLicence.await(condition), "no " + what);
  }

  /** The number of alarms in each sendAlarm request the cloud received. */
  private List<Integer> batches()
  {
    return cloud.getRequests().stream().filter(r -> r.startsWith("POST /sendAlarm "))
      .map(r -> new JSONObject(r.substring("POST /sendAlarm ".length())).getJSONArray("data").length())
      .collect(Collectors.toList());
  }

  /** The open alarm of the point's extension. */
  private BAlarmRecord openAlarm() throws Exception
  {
    try (AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null))
    {
      return conn.getOpenAlarmsForSource(((BOutOfRangeAlarmExt) point.get("alarm")).getSourceOrd()).stream().reduce((a, b) -> b).get();
    }
  }

  @Test
  void alarmsGoOneByOneOrInBatchesWhenTheBatchIsFullOrAfterTheBatchDelay() throws Exception
  {
    BCloudLinkAlarmRecipient recipient = alarmService.getChildren(BCloudLinkAlarmRecipient.class)[0];
    recipient.setEnableBatchAlarms(false);
    write(150);
    await(() -> printed.toString().contains("alarm cloud-a offnormal unacked Out of range at "), "alarm at the cloud");
    BAlarmRecord alarm = openAlarm();
    await(() -> recipient.getLastSentToCloud().equals(alarm.getLastUpdate()), "lastSentToCloud");

    recipient.setEnableBatchAlarms(true);
    recipient.setAlarmBatchSize(2);
    recipient.setAlarmBatchDelay(BRelTime.make(300));
    write(50);
    write(-10);
    await(() -> batches().size() == 2, "batch of two");
    assertEquals(List.of(1, 2), batches());
    write(50);
    await(() -> batches().size() == 3, "batch after the delay");
    assertEquals(List.of(1, 2, 1), batches());
    BAlarmRecord last = openAlarm();
    await(() -> recipient.getLastSentToCloud().equals(last.getLastUpdate()), "lastSentToCloud of the batch");
  }

  @Test
  void aRecipientWhoseAlarmChannelIsClearedSendsNoAlarmsUntilItIsSetAgain() throws Exception
  {
    BCloudLinkAlarmRecipient recipient = alarmService.getChildren(BCloudLinkAlarmRecipient.class)[0];
    recipient.setEnableBatchAlarms(false);
    recipient.setAlarmChannel(BOrd.NULL);
    write(150);
    recipient.setAlarmChannel(channel.getOrdInSession());
    write(50);
    await(() -> printed.toString().contains("alarm cloud-a normal "), "the return to normal at the cloud");
    assertEquals(List.of(1), batches());
  }

  @Test
  void alarmCountsPerSourceAndForTheStationGoEveryAlarmCountPeriod() throws Exception
  {
    write(150);
    BNcsAlarmChannelConfig config = (BNcsAlarmChannelConfig) channel.getChannelConfig();
    config.setAlarmCountPeriod(BRelTime.make(200));
    channel.sendAlarmCounts();
    await(() -> printed.toString().split("alarm counts station: ", -1).length > 3, "counts every period");
    assertTrue(printed.toString().contains("alarm counts cloud-a: ackPending=0 acked=0 unacked=1\n"), printed.toString());
    assertTrue(printed.toString().contains("alarm counts station: ackPending=0 acked=0 total=1 unacked=1\n"), printed.toString());
    assertFalse(config.getLastAlarmCountTimestamp().isNull());
  }

  @Test
  void theChannelInstallsOneRecipientAndAnOrphanedRecipientRemovesItselfAtStart() throws Exception
  {
    assertEquals(1, alarmService.getChildren(BCloudLinkAlarmRecipient.class).length);
    BCloudLinkAlarmRecipient orphan = new BCloudLinkAlarmRecipient();
    orphan.setAlarmChannel(BOrd.make("station:|slot:/Services/CloudConnectionService/channels/Gone"));
    alarmService.add("orphan", orphan);
    assertNull(alarmService.get("orphan"));
    assertEquals(1, alarmService.getChildren(BCloudLinkAlarmRecipient.class).length);
  }
}
