package com.tridium.cloudLink.points;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.auth.FederatedIdentityTest.BRecorder;
import com.tridium.cloudLink.channel.BPointsChannel;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.transport.BHttpTransport;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BMarker;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;

/**
 * The points channel of an NCS service sending the points of /Plant (numerics a, b, d and boolean c)
 * to the cloud stand-in; the cloud id manager gives ids to a, b and c, d being past point.limit.
 */
class PointExportTest
{
  @TempDir File home;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private CloudStandIn cloud;
  private BPointExportPolicyContainer policies;
  private BFolder plant;

  @BeforeEach
  void mount() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true));
    cloud.start();
    BehindLicence.limits("cloudId.limit", "none", "point.limit", "3");
    BCloudConnectionService ccs = BehindLicence.mountNcs(home, "https://localhost:" + cloud.getPort(), new BPointsChannel());
    ((BHttpTransport) ccs.getTransports().getTransports().get(0)).setMessageRetries(0);
    policies = ((BPointsChannel) ccs.getChannel("Point")).getPolicies();
    plant = new BFolder();
    plant.add("a", new BNumericWritable());
    plant.add("b", new BNumericWritable());
    plant.add("c", new BBooleanWritable());
    plant.add("d", new BNumericWritable());
    Sys.getStation().add("Plant", plant);
    plant.start();
    BComponentIdentityWorker worker = new BComponentIdentityWorker();
    worker.setScope(BOrd.make("station:|slot:/Plant"));
    BCloudIdManager manager = ccs.getCloudIdManager();
    manager.add("ComponentIdentityWorker", worker);
    run(manager);
    assertFalse(TagUtil.hasCloudId(plant.get("d")));
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  private String id(String point) { return TagUtil.getCloudIdString(plant.get(point)).get(); }

  /** The bodies of the sendPoints requests the cloud received. */
  private List<String> sent()
  {
    return cloud.getRequests().stream().filter(r -> r.startsWith("POST /sendPoints ")).collect(Collectors.toList());
  }

  /** Whether the cloud printed the point with that value and status. */
  private boolean printed(String point, String valueAndStatus) { return printed.toString().contains("point " + id(point) + " = " + valueAndStatus + " at "); }

  private static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    assertTrue(BehindLicence.await(condition), "no " + what);
  }

  /** Executes the descriptor and waits for its outcome. */
  private static void run(BAbstractDescriptor d) throws Exception
  {
    String before = d.getLastSuccess().encodeToString() + d.getLastFailure().encodeToString();
    d.execute();
    await(() -> !before.equals(d.getLastSuccess().encodeToString() + d.getLastFailure().encodeToString()), "outcome of " + d);
  }

  private void write(String point, double value)
  {
    plant.get(point).asComponent().set("in10", new BStatusNumeric(value));
  }

  @Test
  void theDefaultPolicySendsTheLicensedPointsNotExcludedOnExecuteAndOnItsTrigger() throws Exception
  {
    TagUtil.addTag(plant.get("c").asComponent(), CloudLinkConstants.EXCLUDED, BMarker.MARKER, 0);
    TagUtil.addCloudId(plant.get("d").asComponent(), "d-unlicensed");
    BPointExportPolicy policy = policies.getDefaultExportPolicy();
    policy.setEnabled(true);
    run(policy);
    assertFalse(policy.getLastSuccess().isNull());
    await(() -> printed("a", "0 {null}") && printed("b", "0 {null}"), "points a and b at the cloud");
    assertEquals(1, sent().size());
    assertFalse(sent().get(0).contains(id("c")) || sent().get(0).contains("d-unlicensed"), sent().get(0));

    policy.getExecutionTime().set(BTimeTrigger.triggerMode, BIntervalTriggerMode.make(BRelTime.make(200)));
    await(() -> sent().size() >= 3, "snapshots on the trigger");
  }

  @Test
  void customQueriesSendThePointsThatAnOrdANeqlAndABqlQuerySelect() throws Exception
  {
    BPointExportPolicy policy = BPointExportPolicy.make("slot:/Plant/a", "neql:nc:cloudId = '" + id("b") + "'",
      "station:|slot:/Plant|bql:select from control:BooleanWritable");
    policies.add("custom", policy);
    policy.setEnabled(true);
    run(policy);
    await(() -> printed("a", "0 {null}") && printed("b", "0 {null}") && printed("c", "false {null}"), "points a, b and c at the cloud");
    assertEquals(3, printed.toString().split("\npoint ").length - 1, printed.toString());
  }

  @Test
  void aQueryThatDoesNotParseFaultsItsPolicyWithoutSendingUntilItIsMendedAndRetried() throws Exception
  {
    policies.addPolicy();
    BPointExportPolicy policy = (BPointExportPolicy) policies.get("PointExportPolicy");
    policy.setCustomPointQueries(BOrdList.make(new BOrd[] { BOrd.make("slot:/Plant/a"), BOrd.make("neql:n:point and and") }));
    policy.setEnabled(true);
    policies.executeAll();
    await(() -> policy.getStatus().isFault(), "fault");
    assertTrue(policy.getFaultCause().contains("SyntaxException"), policy.getFaultCause());
    assertTrue(sent().isEmpty());

    policy.setCustomPointQueries(BOrdList.make(BOrd.make("slot:/Plant/a")));
    policies.retryFailedExports();
    await(() -> !policy.getStatus().isFault(), "success");
    await(() -> printed("a", "0 {null}"), "point a at the cloud");
  }

  /** The COV policy subscribing the numerics of /Plant, a batch sent a covBatchDelay (1 s) after the first change. */
  private BPointCovExportPolicy subscribe()
  {
    BPointCovExportPolicy cov = policies.getCovExportPolicy();
    cov.setCustomPointQueries(BOrdList.make(BOrd.make("slot:/Plant|bql:select from control:NumericWritable")));
    cov.setEnabled(true);
    return cov;
  }

  @Test
  void theCovPolicySubscribesThePointsWithIdsAndSendsTheirChangesInBatchesUntilDisabled() throws Exception
  {
    BPointCovExportPolicy cov = subscribe();
    assertEquals(4, cov.getDynamicPropertiesArray().length); // a and b, each with its link; d has no cloud id
    assertEquals(1, cov.getLinks(cov.getProperty(SlotPath.escape(id("a")))).length);

    write("a", 5);
    write("a", 6);
    write("b", 7);
    await(() -> printed("a", "5 {ok}") && printed("a", "6 {ok}") && printed("b", "7 {ok}"), "the changes at the cloud");
    assertEquals(1, sent().size());
    await(() -> !cov.getLastSuccess().isNull(), "success");

    cov.setEnabled(false);
    assertEquals(0, cov.getDynamicPropertiesArray().length);
  }

  @Test
  void aFailedExportRaisesAnAlarmThatTheNextSuccessReturnsToNormal() throws Exception
  {
    BRecorder alarms = new BRecorder();
    BAlarmService alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    alarmService.add("recorder", alarms);
    alarms.linkTo(alarmService.getDefaultAlarmClass(), BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    BPointCovExportPolicy cov = subscribe();
    int port = cloud.getPort();
    cloud.stop();
    write("a", 1);
    await(() -> cov.getStatus().isAlarm(), "alarm");
    assertEquals(BSourceState.offnormal, alarms.records.get(0).getSourceState());
    Lexicon lex = Lexicon.make("cloudLink");
    assertTrue(alarms.records.get(0).getAlarmData().gets("msgText", "").startsWith(lex.get("points.export.failure")));

    cloud = new CloudStandIn(home, port, new PrintStream(printed, true));
    cloud.start();
    write("a", 2);
    await(() -> !cov.getStatus().isAlarm() && alarms.records.size() == 2, "return to normal");
    assertEquals(lex.get("points.export.success"), alarms.records.get(1).getAlarmData().gets("msgText", ""));
    assertTrue(cov.ackAlarm(alarms.records.get(0)).getBoolean());
    assertEquals(0, cov.getStatus().getBits() & BStatus.UNACKED_ALARM);
  }
}
