package com.tridium.cloudLink.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.alarm.BCloudLinkAlarmRecipient;
import com.tridium.cloudLink.channel.BAlarmsChannel;
import com.tridium.cloudLink.channel.BScheduleChannel;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.schedule.BCloudScheduleImportPolicy;
import com.tridium.json.JSONObject;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.ext.BOutOfRangeAlarmExt;
import javax.baja.category.BCategoryMask;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BRelationInfo;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagGroupInfo;
import javax.baja.tagdictionary.BTagInfo;
import javax.baja.util.BFolder;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each command from the cloud stand-in over AMQP, on the points of /Plant that have cloud ids: temp (21.5, precision
 * 1), setpoint (0 to 30, writable at 8, 10 and 12), fan, label, inputs (feed linked into its in12), feed, hidden
 * (category 3, which the cloud roles do not reach) and spare (past point.limit: its cloud id is not licensed); the
 * points of /Alarms raise the alarms that the alarm commands acknowledge and write, which the alarms channel sends.
 */
class CommandsTest
{
  @TempDir static File home;
  private static CommandStation station;
  private static BFolder plant;
  private static final BFolder alarms = new BFolder();

  @BeforeAll
  static void mount() throws Exception
  {
    station = new CommandStation(home);
    BehindLicence.limits("cloudId.limit", "none", "point.limit", "7");
    station.mount(new BAlarmsChannel(), new BScheduleChannel());
    plant = new BFolder();
    for (String name : new String[] { "temp", "setpoint", "fan", "label", "inputs", "feed", "hidden", "spare" })
      plant.add(name, name.equals("fan") ? new BBooleanWritable() : name.equals("label") ? new BStringWritable() : new BNumericWritable());
    Sys.getStation().add("Plant", plant);
    plant.start();
    point("temp").setFacets(BFacets.make("precision", 1));
    ((BNumericWritable) point("temp")).doSet(BDouble.make(21.5));
    ((BNumericWritable) point("feed")).doSet(BDouble.make(4));
    point("setpoint").setFacets(BFacets.make(BFacets.MIN, BDouble.make(0), BFacets.MAX, BDouble.make(30)));
    TagUtil.addTag(point("setpoint"), CloudLinkConstants.WRITABLE_LEVELS, BString.make("8,10,12"), 0);
    point("inputs").linkTo("feedLink", point("feed"), point("feed").getSlot("out"), point("inputs").getSlot("in12"));
    point("hidden").setCategoryMask(BCategoryMask.make(3));

    BComponentIdentityWorker worker = new BComponentIdentityWorker();
    worker.setScope(BOrd.make("station:|slot:/Plant"));
    BCloudIdManager manager = station.ccs.getCloudIdManager();
    manager.add("ComponentIdentityWorker", worker);
    manager.execute();
    station.await("cloud ids", () -> TagUtil.hasCloudId(point("hidden")));
    assertFalse(TagUtil.hasCloudId(point("spare")));
    TagUtil.addCloudId(point("spare"), "spare-unlicensed");
    Sys.getStation().add("Alarms", alarms);
    alarms.start();
    alarmService().getChildren(BCloudLinkAlarmRecipient.class)[0].setEnableBatchAlarms(false);
  }

  @AfterAll
  static void stop()
  {
    station.stop();
  }

  private static BControlPoint point(String name) { return (BControlPoint) plant.get(name); }

  private static String id(String point) { return TagUtil.getCloudIdString(point(point)).orElse(point); }

  /** The params {"id": the point's cloud id} with the other members given, e.g. "\"level\":10". */
  private static String on(String point, String... members)
  {
    StringBuilder sb = new StringBuilder("{\"id\":\"" + id(point) + '"');
    for (String m : members) sb.append(',').append(m);
    return sb.append('}').toString();
  }

  private static double out(String point) { return ((BDouble) point(point).getStatusValue().getValueValue()).getDouble(); }

  /** A new point of /Alarms with a cloud id, set out of range: the alarm its out-of-range extension raised. */
  private static BAlarmRecord alarm(String name) throws Exception
  {
    BNumericWritable p = new BNumericWritable();
    p.add("alarm", new BOutOfRangeAlarmExt());
    alarms.add(name, p);
    TagUtil.addCloudId(p, UUID.randomUUID().toString());
    p.set("in10", new BStatusNumeric(150));
    try (AlarmDbConnection conn = alarmService().getAlarmDb().getDbConnection(null))
    {
      return conn.getOpenAlarmsForSource(((BOutOfRangeAlarmExt) p.get("alarm")).getSourceOrd()).stream().findFirst().get();
    }
  }

  /** The alarm as the alarm database holds it now. */
  private static BAlarmRecord now(BAlarmRecord alarm) throws Exception
  {
    try (AlarmDbConnection conn = alarmService().getAlarmDb().getDbConnection(null))
    {
      return conn.getRecord(alarm.getUuid());
    }
  }

  private static BAlarmService alarmService() { return (BAlarmService) Sys.getService(BAlarmService.TYPE); }

  /** The number of times the cloud received the alarm. */
  private static int sent(BAlarmRecord alarm) { return station.printed().split(" uuid " + alarm.getUuid().encodeToString() + "\n", -1).length - 1; }

  private static long count(BComponent c, String prefix) { return Arrays.stream(c.getDynamicPropertiesArray()).filter(p -> p.getName().startsWith(prefix)).count(); }

  @Test
  void readsAPointAndListsTheLicensedReadablePointsAndTheCommands() throws Exception
  {
    assertEquals("{\"value\":21.5,\"status\":\"{ok}\",\"precision\":1}", station.run("readPoint", on("temp")));
    String points = station.run("listPoints", "{}");
    for (String p : new String[] { "temp", "setpoint", "fan", "label", "inputs", "feed" })
      assertTrue(points.contains("{\"id\":\"" + id(p) + "\",\"path\":\"slot:/Plant/" + p + "\"}"), points);
    assertFalse(points.contains("hidden") || points.contains("spare"), points);
    String commands = station.run("listCommands", "{}");
    assertEquals(18, commands.split("commandId").length - 1, commands);
    assertTrue(commands.contains("{\"commandId\":\"writePoint\",\"enabled\":true}"), commands);
  }

  @Test
  void subscribesAndUnsubscribesAPoint() throws Exception
  {
    assertEquals("true", station.run("subscribePoint", on("temp")));
    assertTrue(point("temp").isSubscribed());
    assertEquals("true", station.run("subscribePoint", on("temp", "\"subscribe\":false")));
    assertFalse(point("temp").isSubscribed());
  }

  @Test
  void writesAtALevelForADurationReplaceEachOtherExpireAndAreCleared() throws Exception
  {
    BControlPoint sp = point("setpoint");
    assertEquals("true", station.run("writePoint", on("setpoint", "\"value\":5", "\"level\":12", "\"source\":\"bob\""), "roles=CloudOperator"));
    assertEquals("true", station.run("writePoint", on("setpoint", "\"value\":20", "\"level\":10", "\"duration\":60000", "\"source\":\"alice\""), "roles=CloudOperator"));
    assertEquals(20, out("setpoint"));
    assertNotNull(sp.get("cloudWriteIn10"));
    String inputs = station.run("readPointInputs", on("setpoint"));
    assertTrue(inputs.contains("{\"level\":\"level_10\",\"value\":20,\"source\":\"alice\",\"expiration\":"), inputs);

    // a second write at the same level takes the first one's place, and goes when its duration ends
    assertEquals("true", station.run("writePoint", on("setpoint", "\"value\":25", "\"level\":10", "\"duration\":300", "\"source\":\"bob\""), "roles=CloudOperator"));
    assertEquals(25, out("setpoint"));
    assertEquals(1, count(sp, "writeLinkIn10"));
    station.await("the write's end", () -> count(sp, "cloudWriteIn10") + count(sp, "writeLinkIn10") == 0);
    assertEquals(5, out("setpoint"));

    assertEquals("true", station.run("clearPoint", on("setpoint", "\"level\":12"), "roles=CloudOperator"));
    assertEquals(0, count(sp, "cloudWriteIn12") + count(sp, "writeLinkIn12"));
    assertTrue(sp.getStatus().isNull());

    assertEquals("true", station.run("writePoint", on("setpoint", "\"value\":7", "\"level\":8", "\"duration\":60000", "\"source\":\"bob\""), "roles=CloudOperator"));
    assertEquals(7, out("setpoint"));
    assertFalse(((BAbsTime) sp.get("overrideExpiration")).isNull());
    assertEquals("true", station.run("clearPoint", on("setpoint", "\"level\":8"), "roles=CloudOperator"));
    assertTrue(((javax.baja.status.BStatusValue) sp.get("in8")).getStatus().isNull());
  }

  @Test
  void booleanAndStringPointsAreOverriddenAtLevel8ThroughTheirActions() throws Exception
  {
    assertEquals("true", station.run("writePoint", on("fan", "\"value\":true", "\"level\":8", "\"source\":\"bob\""), "roles=CloudOperator"));
    assertEquals("true", point("fan").getStatusValue().getValueValue().toString());
    assertEquals("true", station.run("clearPoint", on("fan", "\"level\":8"), "roles=CloudOperator"));
    assertTrue(point("fan").getStatusValue().getStatus().isNull());
    // no converter puts a boolean into a StatusString: the override takes the value as it is
    assertEquals("true", station.run("writePoint", on("label", "\"value\":true", "\"level\":8", "\"source\":\"bob\""), "roles=CloudOperator"));
    assertEquals("true", point("label").getStatusValue().getValueValue().toString());
  }

  @Test
  void readsEachInputsValueExpiryAndSource() throws Exception
  {
    station.run("writePoint", on("inputs", "\"value\":3", "\"level\":10", "\"duration\":60000", "\"source\":\"carol\""), "roles=CloudOperator");
    station.run("writePoint", on("inputs", "\"value\":9", "\"level\":8", "\"duration\":60000", "\"source\":\"carol\""), "roles=CloudOperator");
    String levels = station.run("readPointInputProperties", on("inputs"));
    String override = ((BAbsTime) point("inputs").get("overrideExpiration")).encodeToString();
    String write = ((BCloudWriteInfo) point("inputs").get("cloudWriteIn10")).getExpiration().encodeToString(), none = BAbsTime.NULL.encodeToString();
    assertTrue(levels.contains("\"level_8\":{\"value\":9,\"status\":\"{ok}\",\"expiration\":\"" + override + "\",\"source\":\"\"}"), levels);
    assertTrue(levels.contains("\"level_10\":{\"value\":3,\"status\":\"{ok}\",\"expiration\":\"" + write + "\",\"source\":\"carol\"}"), levels);
    assertTrue(levels.contains("\"level_12\":{\"value\":4,\"status\":\"{ok}\",\"expiration\":\"" + none + "\",\"source\":\"" + id("feed") + "\"}"), levels);
    assertTrue(levels.contains("\"level_16\":{\"value\":0,\"status\":\"{null}\",\"expiration\":\"" + none + "\",\"source\":\"\"}"), levels);
  }

  @Test
  void writesAtALevelNotWritableOutsideTheFacetsByAReaderOrToAnUnknownIdFail() throws Exception
  {
    String before = point("setpoint").getStatusValue().toString() + Arrays.toString(point("setpoint").getDynamicPropertiesArray());
    assertEquals("false", station.run("writePoint", on("setpoint", "\"value\":20", "\"level\":16", "\"source\":\"bob\""), "roles=CloudOperator"));
    assertEquals("false", station.run("writePoint", on("setpoint", "\"value\":31", "\"level\":10", "\"source\":\"bob\""), "roles=CloudOperator"));
    assertEquals("false", station.run("writePoint", on("setpoint", "\"value\":20", "\"level\":10", "\"source\":\"bob\""), "roles=CloudUser"));
    assertEquals("false", station.run("writePoint", "{\"id\":\"nope\",\"value\":20,\"level\":10,\"source\":\"bob\"}", "roles=CloudOperator"));
    assertEquals("null", station.run("readPoint", "{\"id\":\"nope\"}"));
    assertEquals(before, point("setpoint").getStatusValue().toString() + Arrays.toString(point("setpoint").getDynamicPropertiesArray()));
  }

  @Test
  void invokesActionsWithAndWithoutAnArgument() throws Exception
  {
    String spare = "\"ord\":\"station:|slot:/Plant/spare\"";
    assertEquals("null", station.run("invokeAction", "{" + spare + ",\"action\":\"set\",\"argument\":\"3\"}", "roles=CloudOperator"));
    station.run("invokeAction", "{" + spare + ",\"action\":\"emergencyOverride\",\"argument\":55}", "roles=CloudOperator");
    assertEquals(55, out("spare"));
    station.run("invokeAction", "{" + spare + ",\"action\":\"emergencyAuto\"}", "roles=CloudOperator");
    assertEquals(3, out("spare"));
    assertEquals("120", station.await(station.send("invokeAction", "{" + spare + ",\"action\":\"nope\"}", "roles=CloudOperator"), "status"));
  }

  @Test
  void writesAndDeletesTagsTagGroupsAndRelations() throws Exception
  {
    BTagDictionary hs = new BTagDictionary();
    hs.setNamespace("hs");
    hs.getTagDefinitions().add("equip", new BEquipTag());
    hs.getTagGroupDefinitions().add("ahu", new BTagGroupInfo());
    hs.getRelationDefinitions().add("feeds", new BRelationInfo());
    ((BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE)).add("hs", hs);
    BComponent temp = point("temp");
    Id equip = Id.newId("hs", "equip"), tagGroup = Id.newId("n", "tagGroup"), feeds = Id.newId("hs", "feeds");

    assertEquals("true", station.run("writeTag", on("temp", "\"namespace\":\"hs\"", "\"tag\":\"equip\"", "\"value\":\"AHU-1\""), "roles=CloudOperator"));
    assertEquals("AHU-1", temp.tags().get(equip).map(Object::toString).orElse(null));
    assertEquals("false", station.run("writeTag", on("temp", "\"namespace\":\"nc\"", "\"tag\":\"equip\"", "\"value\":\"x\""), "roles=CloudOperator"));
    assertEquals("true", station.run("deleteTag", on("temp", "\"namespace\":\"hs\"", "\"tag\":\"equip\""), "roles=CloudOperator"));
    assertFalse(temp.tags().get(equip).isPresent());

    assertEquals("true", station.run("writeTagGroup", on("temp", "\"namespace\":\"hs\"", "\"tagGroup\":\"ahu\""), "roles=CloudOperator"));
    assertEquals(hs.getTagGroupDefinitions().get("ahu"), temp.relations().getAll(tagGroup).iterator().next().getEndpoint());
    assertEquals("true", station.run("deleteTagGroup", on("temp", "\"namespace\":\"hs\"", "\"tagGroup\":\"ahu\""), "roles=CloudOperator"));
    assertTrue(temp.relations().getAll(tagGroup).isEmpty());

    String relation = "{\"source\":\"" + id("temp") + "\",\"target\":\"" + id("setpoint") + "\",\"namespace\":\"hs\",\"relation\":\"feeds\"}";
    assertEquals("true", station.run("writeRelation", relation, "roles=CloudOperator"));
    assertEquals(point("setpoint"), temp.relations().getAll(feeds).iterator().next().getEndpoint());
    assertEquals("true", station.run("deleteRelation", relation, "roles=CloudOperator"));
    assertTrue(temp.relations().getAll(feeds).isEmpty());
  }

  /** A tag definition of a string value. */
  public static final class BEquipTag extends BTagInfo
  {
    @Override public BIDataValue getDefaultValue() { return BString.DEFAULT; }
    public static final Type TYPE = Sys.loadType(BEquipTag.class);
    @Override public Type getType() { return TYPE; }
  }

  @Test
  void acksAnAlarmByUuidAsTheCallingAppAndTheOpenAlarmOfASourceByItsCloudId() throws Exception
  {
    BAlarmRecord alarm = alarm("byUuid");
    String uuid = alarm.getUuid().encodeToString();
    assertEquals("{\"success\":true,\"message\":\"Acknowledged alarm with id " + uuid + "\"}",
      station.run("ackAlarm", "{\"alarmId\":\"" + uuid + "\",\"appName\":\"Portal\"}", "roles=CloudOperator"));
    BFacets data = now(alarm).getAlarmData();
    assertTrue(now(alarm).isAcknowledged());
    assertEquals("cloud Portal", data.get("CloudAcknowledgerAppID") + " " + data.get("CloudAcknowledgerName"));
    assertTrue(data.get("notes").toString().matches("## .* - cloud Portal ##\nAlarm acknowledge attempted by: .*\n\n"), data.toString());
    station.await("the acked alarm at the cloud", () -> station.printed().contains(" offnormal acked Out of range at ") && sent(alarm) == 2);

    BAlarmRecord other = alarm("bySource");
    String result = station.run("ackAlarm", "{\"sourceId\":\"" + TagUtil.getCloudIdString((BComponent) alarms.get("bySource")).get() + "\"}", "roles=CloudOperator");
    assertTrue(result.startsWith("{\"success\":true,\"message\":\"Acknowledged alarms by source "), result);
    assertTrue(now(other).isAcknowledged());
  }

  @Test
  void anAckByAnOperatorWithoutWriteOnTheAlarmClassOrOfAnUnknownAlarmAnswersFailure() throws Exception
  {
    BAlarmRecord alarm = alarm("refused");
    String uuid = alarm.getUuid().encodeToString(), unknown = BUuid.make().encodeToString();
    BAlarmClass alarmClass = alarmService().getDefaultAlarmClass();
    alarmClass.setCategoryMask(BCategoryMask.make(2));
    try
    {
      assertEquals("{\"success\":false,\"message\":\"Insufficient permission to acknowledge alarm with ID " + uuid + "\"}",
        station.run("ackAlarm", "{\"alarmId\":\"" + uuid + "\"}", "roles=CloudOperator"));
    }
    finally
    {
      alarmClass.setCategoryMask(BCategoryMask.NULL);
    }
    assertFalse(now(alarm).isAcknowledged());
    String id = station.send("ackAlarm", "{\"alarmId\":\"" + unknown + "\"}", "roles=CloudOperator");
    assertEquals("{\"success\":false,\"message\":\"Could not find alarm with id " + unknown + "\"}", station.await(id, "result"));
    assertEquals("110", station.await(id, "status"));
  }

  @Test
  void writesNotesAboveTheEarlierOnesAndRoutesTheAlarmAgainButRefusesOtherKeys() throws Exception
  {
    BAlarmRecord alarm = alarm("notes");
    String write = "{\"alarmId\":\"" + alarm.getUuid().encodeToString() + "\",\"appName\":\"Portal\",\"data\":{\"notes\":\"%s\"%s}}";
    assertEquals("{\"notes\":{\"success\":true,\"message\":\"Success\"}}", station.run("writeAlarm", String.format(write, "First", ""), "roles=CloudOperator"));
    String result = station.run("writeAlarm", String.format(write, "Second", ",\"priority\":1"), "roles=CloudOperator");
    assertTrue(result.contains("\"notes\":{\"success\":true,") && result.contains("\"priority\":{\"success\":false,\"message\":\"Unsupported alarm data key.\"}"), result);
    String notes = now(alarm).getAlarmData().get("notes").toString();
    assertTrue(notes.matches("## [^#]* - cloud Portal ##\nSecond\n\n## [^#]* - cloud Portal ##\nFirst\n\n"), notes);
    station.await("the alarm routed again to the cloud", () -> sent(alarm) == 3);
  }

  @Test
  void theInvokeActionCommandImportsICalendarThroughAnImportPolicy() throws Exception
  {
    BBooleanSchedule office = new BBooleanSchedule();
    Sys.getStation().add("office", office);
    TagUtil.addCloudId(office, "office-schedule");
    BScheduleChannel channel = (BScheduleChannel) station.ccs.getChannel("Schedule");
    channel.getChannelConfig().set("useHeuristics", BBoolean.TRUE);
    BCloudScheduleImportPolicy policy = new BCloudScheduleImportPolicy();
    policy.setScheduleReference(BOrd.make("station:|slot:/office"));
    channel.getPolicies().add("office", policy);
    policy.stationStarted();
    String ics = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Example//Calendar//EN", "BEGIN:VEVENT", "UID:1",
      "DTSTAMP:20260101T000000Z", "DTSTART:20260105T080000", "DTEND:20260105T170000", "RRULE:FREQ=WEEKLY;BYDAY=MO", "SUMMARY:Office", "END:VEVENT", "END:VCALENDAR", "");
    String params = new JSONObject().put("ord", policy.getSlotPathOrd().encodeToString()).put("action", "importSchedule").put("argument", ics).toString();
    assertEquals("{\"status\":\"Success\",\"messages\":[]}", station.run("invokeAction", params, "roles=CloudAdmin"));
    assertFalse(policy.getSupervisorVersion().isNull());
    assertEquals(BTime.make(8, 0, 0), office.getWeek().get(BWeekday.monday).getChildren(BTimeSchedule.class)[0].getStart());
  }
}
