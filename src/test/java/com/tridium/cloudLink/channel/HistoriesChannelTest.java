package com.tridium.cloudLink.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.history.BCloudArchiveHistoryProvider;
import com.tridium.cloudLink.history.BCloudHistoryAutoExportConfig;
import com.tridium.cloudLink.history.BCloudHistoryExportConfig;
import com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer;
import com.tridium.cloudLink.history.BHistoryArchiveCache;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.json.JSONObject;
import com.tridium.sys.station.Station;

import javax.baja.control.BNumericWritable;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.history.ext.BCovHistoryExt;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMarker;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import javax.baja.util.BTypeSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;
import standin.platform.BNcsHistoryChannelConfig;

/**
 * The histories channel of an NCS service sending the station's histories to the cloud stand-in,
 * their ids given by the cloud id manager's component identity worker.
 */
class HistoriesChannelTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private BHistoriesChannel channel;
  private BCloudHistoryExportConfigContainer exports;
  private BCloudIdManager manager;
  private HistoryDatabaseConnection db;
  private final long base = BAbsTime.now().getMillis() - 3_600_000L;

  @BeforeEach
  void mount() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(new ByteArrayOutputStream()));
    cloud.start();
    mount(BehindLicence.ncs("https://localhost:" + cloud.getPort()));
  }

  /** Mounts the service, or the one of the saved station for null, behind the licence. */
  private void mount(BCloudConnectionService ccs) throws Exception
  {
    BehindLicence.limits("cloudId.limit", "none", "history.limit", "none", "point.limit", "none");
    if (ccs != null)
    {
      ccs.getTransports().add("HttpTransport", new BHttpTransport());
      ccs.getChannels().add("HistoriesChannel", new BHistoriesChannel());
      ccs.getCloudIdManager().add("ComponentIdentityWorker", new BComponentIdentityWorker());
    }
    ccs = BehindLicence.mount(home, ccs);
    ((BHttpTransport) ccs.getTransports().getTransports().get(0)).setMessageRetries(0);
    channel = (BHistoriesChannel) ccs.getChannel("History");
    exports = channel.getExports();
    manager = ccs.getCloudIdManager();
    db = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase().getDbConnection(null);
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  /** A history of the station with records 1..n, a second apart. */
  private BIHistory history(String name, int n)
  {
    BHistoryConfig config = new BHistoryConfig(BHistoryId.make(Sys.getStation().getStationName(), name), BTypeSpec.make(BNumericTrendRecord.TYPE));
    BIHistory h = db.createHistory(config);
    for (int i = 1; i <= n; i++) append(h, i);
    return h;
  }

  private void append(BIHistory h, int i)
  {
    db.append(h, BNumericTrendRecord.make(BAbsTime.make(base + i * 1000L), new BStatusNumeric(i)));
  }

  /** Runs the cloud id manager; its new ids bring the channel to normal. */
  private void assignIds() throws Exception
  {
    run(manager);
    assertTrue(BehindLicence.await(() -> channel.getDisplayState().equals("Normal")));
  }

  /** Executes the descriptor and waits for its outcome. */
  private static void run(BAbstractDescriptor d) throws Exception
  {
    String before = d.getLastSuccess().encodeToString() + d.getLastFailure().encodeToString();
    d.execute();
    assertTrue(BehindLicence.await(() -> !before.equals(d.getLastSuccess().encodeToString() + d.getLastFailure().encodeToString())));
  }

  private BCloudHistoryExportConfig export(BIHistory... histories)
  {
    BCloudHistoryExportConfig config = new BCloudHistoryExportConfig();
    for (BIHistory h : histories) config.addHistoryId(h.getId());
    exports.add("export", config);
    return config;
  }

  /** The values of the history's records that the cloud holds. */
  private String cloudValues(BIHistory h)
  {
    List<String> out = new ArrayList<>();
    manager.getTelemetryId(h.getId()).ifPresent(id ->
      cloud.getHistories().getRecords(id).forEach(r -> out.add(r.getJSONObject("record").getString("value"))));
    return String.join(" ", out);
  }

  private static String values(Iterable<BHistoryRecord> records)
  {
    List<String> out = new ArrayList<>();
    records.forEach(r -> out.add(String.valueOf((int) ((BNumericTrendRecord) r).getDouble(BNumericTrendRecord.value))));
    return String.join(" ", out);
  }

  @Test
  void anExportSendsItsHistoriesAndThenOnlyTheirNewerRecords() throws Exception
  {
    BIHistory h1 = history("h1", 2), h2 = history("h2", 1);
    BCloudHistoryExportConfig config = export(h1, h2);
    ((BTransportConfig) channel.getChannelConfig().get(ISendHistoriesHandler.getOperationId())).setMaxMessageSize(300);
    assignIds();

    run(config);
    assertEquals("1.0 2.0|1.0", cloudValues(h1) + '|' + cloudValues(h2));
    assertEquals(List.of(false, true), finals());
    assertFalse(config.getLastSuccess().isNull());
    ((BTransportConfig) channel.getChannelConfig().get(ISendHistoriesHandler.getOperationId())).setMaxMessageSize(1);
    append(h1, 3); // the one newer record fills its batch, which is still the last
    String lastSuccess = config.getLastSuccess().encodeToString();
    exports.executeAll();
    assertTrue(BehindLicence.await(() -> !config.getLastSuccess().encodeToString().equals(lastSuccess)));
    assertEquals("1.0 2.0 3.0|1.0", cloudValues(h1) + '|' + cloudValues(h2));
    assertEquals(List.of(false, true, true), finals());
  }

  /** The final flags of the history data the cloud received, in order. */
  private List<Object> finals()
  {
    List<Object> finals = new ArrayList<>();
    for (String r : cloud.getRequests())
      if (r.startsWith("POST /sendHistoryData ")) finals.add(new JSONObject(r.substring(22)).get("final"));
    return finals;
  }

  @Test
  void aFailedExportAlarmsAndIsRetriedAfterItsInitialRetryInterval() throws Exception
  {
    BIHistory h = history("h", 1);
    BCloudHistoryExportConfig config = new BCloudHistoryExportConfig();
    config.setInitialRetryInterval(2);
    config.addHistoryId(h.getId());
    exports.add("export", config);
    channel.stationStarted();
    assignIds();

    cloud.setStatus(503);
    run(config);
    assertTrue(BehindLicence.await(() -> config.getStatus().isFault() && config.getStatus().isAlarm()));
    cloud.setStatus(200);
    exports.retryFailedExports();
    assertEquals(BDescriptorState.idle, config.getState());
    BAbsTime failed = config.getLastFailure();
    exports.retryFailedExports();
    assertTrue(BehindLicence.await(() -> config.getLastSuccess().isAfter(failed)));
    assertEquals("1.0", cloudValues(h));
    assertTrue(BehindLicence.await(() -> !config.getStatus().isFault() && !config.getStatus().isAlarm()));
  }

  @Test
  void autoExportSendsAllButTheExcludedAndTheOtherConfigsHistories() throws Exception
  {
    BIHistory named = history("named", 1);
    export(named);
    BFolder plant = new BFolder();
    Sys.getStation().add("Plant", plant);
    for (String p : new String[] { "excluded", "plain" })
    {
      plant.add(p, new BNumericWritable());
      plant.get(p).asComponent().add("history", new BCovHistoryExt());
    }
    TagUtil.addTag(plant.get("excluded").asComponent().get("history").asComponent(), CloudLinkConstants.EXCLUDED, BMarker.MARKER, 0);
    plant.start();
    BIHistory excluded = db.getHistory(BHistoryId.make("^excluded")), plain = db.getHistory(BHistoryId.make("^plain"));
    append(excluded, 1);
    append(plain, 1);
    assignIds();

    BCloudHistoryAutoExportConfig auto = exports.getAutoExport();
    auto.setEnabled(true);
    run(auto);
    assertEquals("||1.0", cloudValues(named) + '|' + cloudValues(excluded) + '|' + cloudValues(plain));

    TagUtil.addTag(plant.get("plain").asComponent().get("history").asComponent(), CloudLinkConstants.EXCLUDED, BMarker.MARKER, 0);
    channel.cloudIdsUpdated();
    assertTrue(BehindLicence.await(() -> auto.getExcludedHistoryIds().get(SlotPath.escape(plain.getId().encodeToString())) != null));
    append(plain, 2);
    run(auto);
    assertEquals("1.0", cloudValues(plain));
  }

  @Test
  void aRenamedHistoryIsFollowedByTheConfigsThatNameIt() throws Exception
  {
    BFolder plant = new BFolder();
    Sys.getStation().add("Plant", plant);
    BNumericWritable point = new BNumericWritable();
    plant.add("point", point);
    BCovHistoryExt ext = new BCovHistoryExt();
    point.add("history", ext);
    plant.start();
    BIHistory h = db.getHistory(BHistoryId.make("^point"));
    append(h, 1);
    BCloudHistoryExportConfig config = export(h);
    assignIds();
    run(config);
    String telemetryId = manager.getTelemetryId(h.getId()).get();

    ext.getHistoryConfig().setId(BHistoryId.make("^renamed"));
    assignIds();
    BHistoryId renamed = BHistoryId.make(Sys.getStation().getStationName(), "renamed");
    assertEquals(Set.of(renamed), config.getHistoryIdSet());
    assertEquals(telemetryId, manager.getTelemetryId(renamed).get());
    assertEquals(1, channel.getHistories(renamed, BAbsTime.make(base), BAbsTime.now(), false, 10, false, false).getRecords().size());
    append(h, 2);
    run(config);
    assertEquals("1.0 2.0", cloudValues(h));
  }

  @Test
  void aBackfillUploadsWhatTheCloudLacksAsAFileAndGoesBackToNormal() throws Exception
  {
    ((BNcsHistoryChannelConfig) channel.getChannelConfig()).setBackfillRecordThreshold(2);
    BIHistory h = history("h", 3);
    BCloudHistoryExportConfig config = export(h);
    assignIds();

    assertEquals("1.0 2.0 3.0", cloudValues(h));
    String requests = String.join("\n", cloud.getRequests());
    assertTrue(requests.contains("POST /startFileUpload") && requests.contains("PUT /upload/") && requests.contains("POST /endFileUpload"));
    assertFalse(requests.contains("POST /sendHistoryData"));
    assertTrue(((BNcsHistoryChannelConfig) channel.getChannelConfig()).getBackfillStatus().startsWith("Backfill completed"));
    run(config);
    assertEquals("1.0 2.0 3.0", cloudValues(h));
  }

  /** A station restarted without the last sent times it had saved asks the cloud before it sends. */
  @Test
  void afterARestartAnExportWaitsForTheCloudsLastTimestamps() throws Exception
  {
    BIHistory h = history("h", 2);
    BCloudHistoryExportConfig config = export(h);
    assignIds();
    Station.saveSync();
    run(config);
    assertEquals("1.0 2.0", cloudValues(h));

    BehindLicence.stop();
    mount(null);
    history("new", 1);
    assignIds();
    run((BAbstractDescriptor) exports.get("export"));
    assertEquals("1.0 2.0", cloudValues(h));
  }

  @Test
  void olderRecordsThanTheStationHoldsComeFromTheCloudInBothOrdersThenFromTheCache() throws Exception
  {
    BHistoryConfig hc = new BHistoryConfig(BHistoryId.make(Sys.getStation().getStationName(), "h"), BTypeSpec.make(BNumericTrendRecord.TYPE));
    hc.setCapacity(3);
    BIHistory h = db.createHistory(hc);
    for (int i = 1; i <= 3; i++) append(h, i);
    BCloudHistoryExportConfig config = export(h);
    assignIds();
    run(config);
    for (int i = 4; i <= 6; i++) append(h, i);
    BCloudArchiveHistoryProvider provider = new BCloudArchiveHistoryProvider();
    provider.setHistoryChannel(channel.getOrdInSession());
    provider.setEnabled(true);
    ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getArchiveHistoryProviders().add("CloudArchiveHistoryProvider", provider);
    BAbsTime start = BAbsTime.make(base);

    assertEquals("4 5 6", values(db.timeQuery(h, start, null).cursor()));
    assertEquals("1 2 3 4 5 6", values(db.timeQueryWithArchive(h, start, null, false).cursor()));
    assertEquals("6 5 4 3 2 1", values(db.timeQueryWithArchive(h, start, null, true).cursor()));
    assertEquals(1, cloud.getRequests().stream().filter(r -> r.startsWith("POST /getHistoryData")).count());
    BHistoryArchiveCache cache = provider.getHistoryArchiveCache();
    cache.clearCache();
    assertEquals(0, cache.getCurrentRecordCount());

    // a reversed query first limited to two records, then to ten, fetches only the older rest
    provider.setMaxArchiveResultsPerQuery(2);
    assertEquals("6 5 4 3 2", values(db.timeQueryWithArchive(h, start, null, true).cursor()));
    provider.setMaxArchiveResultsPerQuery(10);
    assertEquals("6 5 4 3 2 1", values(db.timeQueryWithArchive(h, start, null, true).cursor()));
    assertEquals(3, cache.getCurrentRecordCount());
  }

  @Test
  void anExportOnAPausedChannelOrOfAMissingHistorySendsNothing() throws Exception
  {
    BIHistory h = history("h", 1);
    BCloudHistoryExportConfig config = export(h);
    assertTrue(channel.getPaused());
    config.execute();
    assertTrue(BehindLicence.await(() -> config.getState() == BDescriptorState.idle));
    assertTrue(config.getLastSuccess().isNull() && config.getLastFailure().isNull());

    assignIds();
    BCloudHistoryExportConfig missing = new BCloudHistoryExportConfig();
    missing.addHistoryId(BHistoryId.make("/nowhere/missing"));
    exports.add("missing", missing);
    run(missing);
    assertTrue(missing.getLastFailure().isNull() && missing.getFaultCause().isEmpty());
    assertEquals("", cloudValues(h));
  }
}
