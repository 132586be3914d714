package com.tridium.cloudLink.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.tridium.clUtils.BModelDiscoveryService;
import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.json.JSONObject;
import com.tridium.testDriver.TestDriver.BTestDevice;
import com.tridium.testDriver.TestDriver.BTestNetwork;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BCovHistoryExt;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;

/**
 * The model channel of an NCS service exporting the station's model to the cloud stand-in, the
 * cloud ids given by the cloud id manager's component identity worker.
 */
class ModelExportTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private BCloudConnectionService ccs;
  private BModelChannel channel;
  private BFolder plant;
  private static final Lexicon lex = Lexicon.make("cloudLink");

  @BeforeEach
  void mount() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(new ByteArrayOutputStream()));
    cloud.start();
    BehindLicence.limits("cloudId.limit", "none", "point.limit", "none", "history.limit", "none", "device.limit", "none");
    ccs = BehindLicence.ncs("https://localhost:" + cloud.getPort());
    ccs.getTransports().add("HttpTransport", new BHttpTransport());
    ccs.getChannels().add("ModelChannel", new BModelChannel());
    BComponentIdentityWorker worker = new BComponentIdentityWorker();
    worker.setScope(BOrd.make("station:|slot:/Plant"));
    ccs.getCloudIdManager().add("ComponentIdentityWorker", worker);
    plant = new BFolder();
    plant.add("numeric", new BNumericWritable());
    plant.add("boolean", new BBooleanWritable());
    plant.add("excluded", new BNumericWritable());
    plant.get("numeric").asComponent().add("history", new BCovHistoryExt());
    BehindLicence.mount(home, ccs);
    ((BHttpTransport) ccs.getTransports().getTransports().get(0)).setMessageRetries(0);
    channel = (BModelChannel) ccs.getChannel("Model");
    Sys.getStation().add("Plant", plant);
    TagUtil.addTag(plant.get("excluded").asComponent(), CloudLinkConstants.EXCLUDED, BMarker.MARKER, 0);
    plant.start();
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  /** Adds the policy to the channel and starts it. */
  private <T extends BModelExportPolicy> T policy(T policy)
  {
    channel.getPolicies().add(policy.getType().getTypeName(), policy);
    return policy;
  }

  /** Starts the descriptor's run (executing it, or the cloud id manager whose new ids execute it) and waits for its outcome and the end of a policy's job. */
  private static void run(BAbstractDescriptor d, Runnable start) throws Exception
  {
    String before = d.getLastSuccess().encodeToString() + d.getLastFailure().encodeToString();
    start.run();
    assertTrue(BehindLicence.await(() -> !before.equals(d.getLastSuccess().encodeToString() + d.getLastFailure().encodeToString())));
    assertTrue(BehindLicence.await(() -> !(d instanceof BModelExportPolicy) || !((BModelExportPolicy) d).jobRunning.get()));
  }

  /** The ids of the entities of the station's last model at the cloud, in the order they came. */
  private List<String> cloudIds()
  {
    List<String> ids = new ArrayList<>();
    for (JSONObject e : cloud.getModels().getEntities(Sys.getStation().getStationName()))
      ids.add(e.optString("cloudId", e.optString("historyId", "?")));
    return ids;
  }

  /** The cloud ids of the components at and below the component, less those the filter leaves out. */
  private static Set<String> ids(BComponent c, java.util.function.Predicate<BComponent> leftOut)
  {
    Set<String> ids = new HashSet<>();
    if (!leftOut.test(c)) TagUtil.getCloudIdString(c).ifPresent(ids::add);
    for (BComponent child : c.getChildComponents()) ids.addAll(ids(child, leftOut));
    return ids;
  }

  private static String historyIds()
  {
    List<String> ids = new ArrayList<>();
    for (BIHistory h : ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase().getHistories()) ids.add(h.getId().encodeToString());
    return String.join(",", ids);
  }

  @Test
  void aComponentExportSendsTheComponentsWithIdsOnceInMessagesOfTheMaximumSizeAndRunsAgainAfterNewCloudIds() throws Exception
  {
    BComponentExportPolicy export = policy(new BComponentExportPolicy());
    export.setScope(BOrd.make("station:|slot:/Plant"));
    export.getExcludedComponentTypes().add(null, BTypeSpec.make(BBooleanWritable.TYPE));
    ((BTransportConfig) channel.getChannelConfig().get(ISendModelEntitiesHandler.getOperationId())).setMaxMessageSize(400);
    BCloudIdManager manager = ccs.getCloudIdManager();

    run(export, manager::execute);
    Set<String> expected = ids(plant, c -> c instanceof BBooleanWritable || c == plant.get("excluded"));
    List<String> sent = cloudIds();
    assertEquals(expected, new HashSet<>(sent.subList(0, expected.size())));
    assertEquals(historyIds(), String.join(",", sent.subList(expected.size(), sent.size())));
    assertTrue(cloud.getRequests().stream().filter(r -> r.startsWith("POST /sendModel ")).count() > 2);
    assertEquals(BModelIngestState.sent, export.getModelStatus().getState());

    plant.add("added", new BNumericWritable());
    plant.get("added").asComponent().start();
    run(export, manager::execute);
    assertTrue(cloudIds().contains(TagUtil.getCloudIdString(plant.get("added")).get()));
  }

  @Test
  void checkModelStatusSetsTheStatusTheCloudAnswersIngestingOkOrFailed() throws Exception
  {
    BComponentExportPolicy export = policy(new BComponentExportPolicy());
    export.setScope(BOrd.make("station:|slot:/Plant"));
    run(export, ccs.getCloudIdManager()::execute);

    cloud.getModels().setIngestTime(3_600_000L);
    export.checkModelStatus();
    assertEquals(BModelIngestState.pending, export.getModelStatus().getState());
    assertTrue(export.getModelStatus().getStatusMessage().matches("Model ingesting, sent \\d+ms ago"), export.getModelStatus().getStatusMessage());
    cloud.getModels().setIngestTime(0);
    export.checkModelStatus();
    assertEquals(BModelIngestState.success, export.getModelStatus().getState());
    assertEquals(lex.get("modelStatus.ok"), export.getModelStatus().getStatusMessage());

    // a copied component keeps the cloud id of the original, which the cloud refuses
    plant.get("boolean").asComponent().tags().set(CloudLinkConstants.CLOUD_ID, BString.make(TagUtil.getCloudIdString(plant.get("numeric")).get()));
    run(export, export::execute);
    export.checkModelStatus();
    assertEquals(BModelIngestState.failure, export.getModelStatus().getState());
  }

  @Test
  void onlyASecondFailedStatusCheckInARowStopsTheChecks() throws Exception
  {
    BComponentExportPolicy export = policy(new BComponentExportPolicy());
    run(export, ccs.getCloudIdManager()::execute);
    cloud.getModels().setIngestTime(3_600_000L);

    cloud.setStatus(503);
    export.checkModelStatus();
    cloud.setStatus(200);
    export.checkModelStatus();
    cloud.setStatus(503);
    export.checkModelStatus();
    assertEquals(BModelIngestState.pending, export.getModelStatus().getState());
    export.checkModelStatus();
    assertEquals(lex.get("modelStatus.checkFailed"), export.getModelStatus().getStatusMessage());
  }

  @Test
  void aCloudIdExportSendsEveryCloudIdAndTheHistoriesWithTelemetryIds() throws Exception
  {
    BCloudIdExportPolicy export = policy(new BCloudIdExportPolicy());
    run(ccs.getCloudIdManager(), ccs.getCloudIdManager()::execute);
    run(export, export::execute);
    Set<String> expected = ids(plant, c -> false);
    List<String> sent = cloudIds();
    assertEquals(expected, new HashSet<>(sent.subList(0, expected.size())));
    assertEquals(List.of("/" + Sys.getStation().getStationName() + "/numeric"), sent.subList(expected.size(), sent.size()));
  }

  @Test
  void aModelDiscoveryExportSendsTheDiscoveryFileAfterModelDiscoveryComplete() throws Exception
  {
    BModelDiscoveryExportPolicy export = policy(new BModelDiscoveryExportPolicy());
    BTestNetwork network = new BTestNetwork();
    network.add("Dev", new BTestDevice());
    Sys.getStation().add("Net", network);

    run(export, ((BModelDiscoveryService) Sys.getService(BModelDiscoveryService.TYPE))::discover);
    List<String> sent = cloudIds();
    assertEquals(List.of(TagUtil.getCloudIdString(network).get(), TagUtil.getCloudIdString(network.get("Dev")).get(), TagUtil.getCloudIdString(ccs).get()), sent);
    export.checkModelStatus();
    assertEquals(BModelIngestState.success, export.getModelStatus().getState());
  }

  @Test
  void disablingAPolicyWhileItsJobRunsCancelsTheJob() throws Exception
  {
    BComponentExportPolicy export = policy(new BComponentExportPolicy());
    cloud.getModels().setDelay(1000);
    export.execute();
    assertTrue(BehindLicence.await(() -> cloud.getRequests().stream().anyMatch(r -> r.startsWith("POST /sendOpenModel "))));
    var job = export.getJob();
    export.setEnabled(false);
    assertTrue(BehindLicence.await(() -> job.getJobState().isComplete()));
    assertTrue(job.log().toString().contains(lex.get("model.modelExportJob.canceledByDisabled")));
    assertEquals(BJobState.canceled, job.getJobState());
    assertTrue(cloud.getRequests().stream().noneMatch(r -> r.startsWith("POST /sendModel ") || r.startsWith("POST /sendCloseModel ")));
  }

  @Test
  void aModelDiscoveryExportBeforeAnyDiscoveryFailsItsJob() throws Exception
  {
    policy(new BModelDiscoveryExportPolicy()).execute();
    BComponent jobs = Sys.getService(BJobService.TYPE);
    assertTrue(BehindLicence.await(() -> Arrays.stream(jobs.getChildren(BJob.class)).anyMatch(j -> j.getJobState() == BJobState.failed)));
  }

  @Test
  void aModelExportWithoutAChannelConfigFails() throws Exception
  {
    BehindLicence.stop();
    BCloudConnectionService other = BehindLicence.ncs("https://localhost:" + cloud.getPort());
    other.setPlatformType("Other"); // no platform module serves it
    other.getChannels().add("ModelChannel", new BModelChannel());
    channel = (BModelChannel) BehindLicence.mount(home, other).getChannel("Model");
    BComponentExportPolicy export = policy(new BComponentExportPolicy());

    run(export, export::execute);
    assertEquals(lex.get("channel.noConfig"), channel.getFaultCause());
    assertTrue(export.getStatus().isFault() && export.getStatus().isAlarm());
    assertEquals(lex.get("modelStatus.notSent"), export.getModelStatus().getStatusMessage());
  }
}
