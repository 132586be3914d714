package com.tridium.cloudLink.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.sys.station.Station;
import com.tridium.testDriver.TestDriver.BTestAlarmExt;
import com.tridium.testDriver.TestDriver.BTestDevice;
import com.tridium.testDriver.TestDriver.BTestHistoryExt;
import com.tridium.testDriver.TestDriver.BTestNetwork;
import com.tridium.testDriver.TestDriver.BTestProxyExt;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.history.BHistoryId;
import javax.baja.naming.BOrd;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.units.BUnit;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Niagara Cloud smart tag dictionary, tried behind the licence: a stand-in station holds a
 * CloudConnectionService that is never started (so its licence check never runs), and the test calls
 * serviceStarted directly.
 */
class NiagaraCloudTagsTest
{
  @TempDir File home;
  private BStation station;
  private BCloudConnectionService ccs;

  @BeforeEach
  void mount() throws Exception
  {
    station = Station.open(home);
    ccs = new BCloudConnectionService();
    station.getServices().add("CloudConnectionService", ccs);
  }

  @Test
  void serviceStartReplacesAnOlderDictionaryKeepingTheWriteSettings() throws Exception
  {
    BSmartTagDictionary old = CloudLinkTagUtil.addTagDictionary("nc", "module://cloudLink/module.palette|slot:/Tag$20Dictionary/Niagara$20Cloud");
    old.setString(BTagDictionary.version, "1.0.6", null);
    ((BWritablePriorityLevelsTag) tag("Writable$20Point$20Tags", "writableLevels")).setExcluded("8");
    ((BWritablePriorityLevelsTag) tag("Writable$20Point$20Tags", "writableLevels")).setStrict(true);
    ((BAncestorHasTag) tag("Ancestor$20Max$20Write$20Duration$20Tags", "maxWriteDuration")).setHasDefault(true);
    ((BAncestorHasTag) tag("Ancestor$20Max$20Write$20Duration$20Tags", "maxWriteDuration")).setDefaultTagValue(BRelTime.makeMinutes(30));

    ccs.serviceStarted();

    assertNotSame(old, nc());
    assertEquals("1.0.7", nc().getVersion());
    assertEquals(2, tagDictionaries().getTagDictionaries().length, "the Niagara dictionary and Niagara Cloud");
    BWritablePriorityLevelsTag levels = (BWritablePriorityLevelsTag) tag("Writable$20Point$20Tags", "writableLevels");
    BAncestorHasTag max = (BAncestorHasTag) tag("Ancestor$20Max$20Write$20Duration$20Tags", "maxWriteDuration");
    assertEquals("8 true true 1800000ms", levels.getExcluded() + ' ' + levels.getStrict() + ' ' + max.getHasDefault() + ' ' + max.getDefaultTagValue());
  }

  @Test
  void smartTagsOfPointsDevicesAndExtensions() throws Exception
  {
    ccs.serviceStarted();
    BFolder plant = new BFolder();
    station.add("Plant$201", plant);
    plant.tags().set(CloudLinkConstants.MAX_WRITE_DURATION, BRelTime.makeMinutes(30));
    for (BControlPoint p : new BControlPoint[] { new BNumericWritable(), new BBooleanWritable(), new BEnumWritable(), new BStringWritable(),
      new BNumericPoint(), new BBooleanPoint(), new BEnumPoint(), new BStringPoint() })
    {
      plant.add(p.getType().getTypeName(), p);
      TagUtil.addCloudId(p, "id-" + p.getName());
    }
    plant.add("NoCloudId", new BNumericWritable());
    BNumericWritable nw = (BNumericWritable) plant.get("NumericWritable");
    nw.setFacets(BFacets.make("units", BUnit.getUnit("percent"), "maxOverrideDuration", BRelTime.makeMinutes(10)));
    BTestHistoryExt history = new BTestHistoryExt();
    history.getHistoryConfig().setId(BHistoryId.make("/st/nw"));
    nw.add("history", history);
    nw.add("alarm", new BTestAlarmExt());
    proxyPoint();

    assertEquals("n:history = /st/nw\nn:point = M\nn:units = %\nnc:alarmable = M\nnc:cloudId = id-NumericWritable\nnc:dataType = numeric\n"
      + "nc:maxOverrideDuration = 600000ms\nnc:maxWriteDuration = 1800000ms\nnc:niagaraPath = station:|slot:/Plant 1/NumericWritable\n"
      + "nc:pathLabel = Station/Plant 1/NumericWritable\nnc:pointLabel = NumericWritable\nnc:slotPath = station:|slot:/Plant$201/NumericWritable\n"
      + "nc:writableLevels = 2,3,4,5,6,7,8,9,10,11,12,13,14,15,16\n"
      + "n:history = /st/nw\nn:units = %\nnc:dataType = numeric\nnc:niagaraPath = station:|slot:/Plant 1/NumericWritable/history\n"
      + "nc:pathLabel = Station/Plant 1/NumericWritable/history\nnc:slotPath = station:|slot:/Plant$201/NumericWritable/history\n"
      + "n:point = M\nnc:controllerName = Dev\nnc:dataType = numeric\nnc:driverPoint = M\nnc:driverPointId = AV1\n"
      + "nc:niagaraPath = station:|slot:/Net/Dev/Proxy\nnc:pathLabel = Station/Net/Dev/Proxy\nnc:pointLabel = Dev_Proxy\n"
      + "nc:protocol = testDriver\nnc:slotPath = station:|slot:/Net/Dev/Proxy\n",
      run("tags /Plant$201/NumericWritable", "tags /Plant$201/NumericWritable/history", "tags /Net/Dev/Proxy"));

    assertEquals("2,3,4,5,7,8,9,10,11,12,13,14,15,16 0ms", TagUtil.getTag(plant.get("BooleanWritable"), CloudLinkConstants.WRITABLE_LEVELS).get()
      + " " + TagUtil.getTag(plant.get("BooleanWritable"), Id.newId("nc:maxOverrideDuration")).get());
    assertEquals("numeric boolean enum string numeric boolean enum string", query("nc:cloudId").map(c -> c.tags().get(CloudLinkConstants.DATA_TYPE).get().toString())
      .collect(Collectors.joining(" ")));
    // isWritableCloudPoint, isOverrideableCloudPoint and isPointProxyType
    String writables = "NumericWritable BooleanWritable EnumWritable StringWritable";
    assertEquals(writables, names("nc:writableLevels"));
    assertEquals(writables, names("nc:maxOverrideDuration"));
    assertEquals("Proxy", names("nc:driverPointId"));
    assertSame(plant.get("EnumPoint"), CloudLinkUtils.findPoint("m1", "id-EnumPoint"));
  }

  @Test
  void lookupAndSuppliedTagsNamingAMissingPropertySkipIt() throws Exception
  {
    ccs.serviceStarted();
    proxyPoint();
    ((BPropertySuppliedTag) tag("Proxy$20Point$20Tags", "driverPointId")).getPropertyNames().add("noSuchSlot", BString.make("noSuchSlot"));
    ((BCustomLookupTag) tag("Point$20Tags", "driverPoint")).setSubPropertyPath("noSuchSlot.value");
    String out = run("tags /Net/Dev/Proxy", "get /Net/Dev/Proxy/proxyExt/objectId");
    assertTrue(out.contains("nc:driverPointId = AV1\n") && !out.contains("nc:driverPoint =") && out.endsWith("station:|slot:/Net/Dev/Proxy\nAV1\n"), out);
  }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

  /** A point of a device of a network, its proxy extension reading objectId AV1. */
  private void proxyPoint()
  {
    BTestNetwork net = new BTestNetwork();
    station.add("Net", net);
    BTestDevice dev = new BTestDevice();
    net.add("Dev", dev);
    BNumericPoint point = new BNumericPoint();
    BTestProxyExt ext = new BTestProxyExt();
    ext.setString(BTestProxyExt.objectId, "AV1", null);
    point.set(BControlPoint.proxyExt, ext);
    dev.add("Proxy", point);
  }

  private BTagDictionaryService tagDictionaries() { return (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE); }

  private BSmartTagDictionary nc() { return (BSmartTagDictionary) tagDictionaries().getTagDictionary("nc").get(); }

  private BComponent tag(String rule, String name) { return (BComponent) ((BTagRule) nc().getTagRules().get(rule)).getTagList().get(name); }

  @SuppressWarnings("unchecked")
  private Stream<BComponent> query(String neql)
  {
    return ((BQueryResult<BComponent>) BOrd.make("station:|slot:/|neql:" + neql).get()).stream();
  }

  private String names(String neql) { return query(neql).map(BComponent::getName).collect(Collectors.joining(" ")); }

  /** Runs typed commands on the station, as a user does; returns what they printed. */
  private String run(String... commands) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8))
    {
      new Station().run(new BufferedReader(new StringReader(String.join("\n", commands) + "\nquit\n")), ps);
    }
    return out.toString(StandardCharsets.UTF_8);
  }
}
