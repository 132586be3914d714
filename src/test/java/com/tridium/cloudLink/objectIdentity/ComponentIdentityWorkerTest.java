package com.tridium.cloudLink.objectIdentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.sys.station.Station;
import com.tridium.tagdictionary.BNiagaraTagDictionary;
import com.tridium.bacnet.BBacnetNetwork;
import com.tridium.testDriver.TestDriver.BTestDevice;
import com.tridium.testDriver.TestDriver.BTestHistoryImport;
import com.tridium.testDriver.TestDriver.BTestNetwork;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.ext.BCovHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BTypeSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cloud id manager's execute with a component identity worker scoped to /Plant. */
class ComponentIdentityWorkerTest
{
  @TempDir File home;

  @AfterEach
  void stop() { BehindLicence.stop(); }

  /** Counts the events of the topic linked to its action. */
  public static class BCounter extends BComponent
  {
    public static final Action count = newAction(0, null);
    public static final Type TYPE = Sys.loadType(BCounter.class);
    @Override public Type getType() { return TYPE; }
    public void doCount() { ++n; }
    int n;
  }

  /** Mounts a service whose identity worker, with no component types, leaves out these types. */
  private BCloudIdManager mount(BCloudConnectionService ccs, Type... excluded) throws Exception
  {
    return mount(ccs, "station:|slot:/Plant", excluded);
  }

  private BCloudIdManager mount(BCloudConnectionService ccs, String scope, Type... excluded) throws Exception
  {
    if (ccs == null) return BehindLicence.mount(home, null).getCloudIdManager();
    BComponentIdentityWorker worker = new BComponentIdentityWorker();
    worker.setScope(BOrd.make(scope));
    for (Type t : excluded) worker.getExcludedComponentTypes().add(null, BTypeSpec.make(t));
    ccs.getCloudIdManager().add("ComponentIdentityWorker", worker);
    return BehindLicence.mount(home, ccs).getCloudIdManager();
  }

  private static String execute(BCloudIdManager manager) throws Exception
  {
    String before = manager.getLastSuccess().encodeToString();
    manager.execute();
    assertTrue(BehindLicence.await(() -> !manager.getLastSuccess().encodeToString().equals(before)));
    return manager.getLastSuccess().encodeToString();
  }

  private static String cloudId(BValue v) { return TagUtil.getCloudIdString(v).orElse("none"); }

  @Test
  void pointsDevicesAndHistoriesGetIdsWithinThePointLimitAndKeepThemAfterARestart() throws Exception
  {
    BehindLicence.limits("cloudId.limit", "none", "point.limit", "2", "device.limit", "none", "history.limit", "none");
    BCloudIdManager manager = mount(new BCloudConnectionService());
    BCounter counter = new BCounter();
    Sys.getStation().add("Counter", counter);
    counter.linkTo(manager, BCloudIdManager.newCloudIdsAssigned, BCounter.count);
    BFolder plant = new BFolder();
    Sys.getStation().add("Plant", plant);
    for (int i = 1; i <= 3; i++) plant.add("p" + i, new BNumericWritable());
    plant.get("p1").asComponent().add("history", new BCovHistoryExt());
    BTestNetwork network = new BTestNetwork();
    network.add("Dev", new BTestDevice());
    plant.add("Net", network);
    plant.start();
    counter.start();

    execute(manager);
    String p1 = cloudId(plant.get("p1")), p2 = cloudId(plant.get("p2"));
    assertFalse(p1.equals("none") || p2.equals("none") || cloudId(network.get("Dev")).equals("none"));
    assertEquals("none", cloudId(plant.get("p3")));
    BComponent history = plant.get("p1").asComponent().get("history").asComponent();
    BHistoryId historyId = BHistoryId.make(Sys.getStation().getStationName(), "p1");
    assertEquals(historyId.encodeToString(), TagUtil.getTag(history, BNiagaraTagDictionary.HISTORY).get().toString());
    String telemetryId = TagUtil.getTag(history, CloudLinkConstants.TELEMETRY_ID).get().toString();
    assertEquals(telemetryId, manager.getTelemetryId(historyId).get());
    assertEquals(1, counter.n);

    Sys.getStation().remove(counter);
    plant.remove(network); // test types are not found by name in a saved config
    Station.saveSync();
    BehindLicence.stop();
    BehindLicence.limits("cloudId.limit", "none", "point.limit", "2", "device.limit", "none", "history.limit", "none");
    manager = mount(null);
    plant = (BFolder) Sys.getStation().get("Plant");
    plant.start();
    execute(manager);
    assertEquals(p1 + p2 + "none", cloudId(plant.get("p1")) + cloudId(plant.get("p2")) + cloudId(plant.get("p3")));
    assertEquals(telemetryId, manager.getTelemetryId(historyId).get());
    assertEquals(telemetryId, TagUtil.getTag(plant.get("p1").asComponent().get("history"), CloudLinkConstants.TELEMETRY_ID).get().toString());
  }

  @Test
  void withoutComponentTypesOnlyTheExcludedTypesAreLeftOut() throws Exception
  {
    BehindLicence.limits("cloudId.limit", "none", "point.limit", "none");
    BCloudIdManager manager = mount(new BCloudConnectionService(), BNumericWritable.TYPE);
    BFolder plant = new BFolder();
    Sys.getStation().add("Plant", plant);
    plant.add("numeric", new BNumericWritable());
    plant.add("boolean", new BBooleanWritable());
    plant.start();

    execute(manager);
    assertEquals("none", cloudId(plant.get("numeric")));
    assertFalse(cloudId(plant.get("boolean")).equals("none") || cloudId(plant).equals("none"));
  }

  /** A history import's licensed cloud id gives way to its telemetry id, so one id counts once. */
  @Test
  void aHistoryImportOfABacnetNetworkCountsItsTelemetryIdInPlaceOfItsCloudId() throws Exception
  {
    BehindLicence.limits("cloudId.limit", "1");
    BCloudIdManager manager = mount(new BCloudConnectionService(), "station:|slot:/Net/Dev/import");
    BBacnetNetwork network = new BBacnetNetwork();
    BTestDevice device = new BTestDevice();
    BTestHistoryImport historyImport = new BTestHistoryImport();
    historyImport.set(BTestHistoryImport.historyId, BHistoryId.make("^trend"));
    historyImport.set(BTestHistoryImport.objectId, BString.make("AV1"));
    device.add("import", historyImport);
    network.add("Dev", device);
    Sys.getStation().add("Net", network);
    network.start();
    ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase().getDbConnection(null)
      .createHistory(new BHistoryConfig(BHistoryId.make("/Dev/trend"), BTypeSpec.make(BNumericTrendRecord.TYPE)));

    execute(manager);
    String telemetryId = TagUtil.getTag(historyImport, CloudLinkConstants.TELEMETRY_ID).get().toString();
    assertEquals(manager.getTelemetryId(BHistoryId.make("/Dev/trend")).get(), telemetryId);
    execute(manager);
    assertTrue(BCloudConnectionService.isLicensed(telemetryId, "cloudId.limit"));
    assertFalse(BCloudConnectionService.isLicensed(cloudId(historyImport), "cloudId.limit"));
  }
}
