package com.tridium.cloudLink.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.channel.BScheduleChannel;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;
import com.tridium.json.JSONObject;

import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BEnumSetSchedule;
import javax.baja.schedule.BMonthSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.schedule.BWeekOfMonthSchedule;
import javax.baja.schedule.BWeekdaySchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.util.BEnumSet;
import javax.baja.util.BFolder;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;

/**
 * The schedules channel of an NCS service exporting the boolean schedules of /Schedules to the cloud
 * stand-in as iCalendar, and importing iCalendar into them; the cloud id manager gives ids to the
 * control schedules of /Schedules.
 */
class ScheduleChannelTest
{
  @TempDir File home;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final Lexicon lex = Lexicon.make("cloudLink");
  private CloudStandIn cloud;
  private BScheduleChannel channel;
  private BCloudSchedulePolicyContainer policies;
  private BCloudIdManager ids;
  private BFolder schedules;

  @BeforeEach
  void mount() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true));
    cloud.start();
    BehindLicence.limits("cloudId.limit", "none");
    BCloudConnectionService ccs = BehindLicence.mountNcs(home, "https://localhost:" + cloud.getPort(), new BScheduleChannel());
    ((BHttpTransport) ccs.getTransports().getTransports().get(0)).setMessageRetries(0);
    channel = (BScheduleChannel) ccs.getChannel("Schedule");
    policies = channel.getPolicies();
    schedules = new BFolder();
    schedules.add("lights", lights());
    schedules.add("copy", new BBooleanSchedule());
    Sys.getStation().add("Schedules", schedules);
    schedules.start();
    BComponentIdentityWorker worker = new BComponentIdentityWorker();
    worker.setScope(BOrd.make("station:|slot:/Schedules"));
    worker.getComponentTypes().add(null, BTypeSpec.make(BControlSchedule.TYPE));
    ids = ccs.getCloudIdManager();
    ids.add("ComponentIdentityWorker", worker);
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  /**
   * On from 08:00 to 17:00 on Mondays, within each year, and off all day on special events of each
   * kind but a reference; off {ok} by default.
   */
  private static BBooleanSchedule lights()
  {
    BBooleanSchedule s = new BBooleanSchedule();
    s.getWeek().get(BWeekday.monday).add(time(8, 17, true));
    s.getEffective().getEnd().setMonth(11);
    s.getEffective().getEnd().setDay(31);
    s.getDefaultOutput().setStatus(BStatus.ok);
    s.setFacets(BFacets.make("trueText", BString.make("On"), "falseText", BString.make("Off")));
    special(s, "Christmas", new BDateSchedule(25, BMonth.december, -1));
    BDateRangeSchedule summer = new BDateRangeSchedule();
    summer.setStart(new BDateSchedule(1, BMonth.july, -1));
    summer.setEnd(new BDateSchedule(31, BMonth.august, -1));
    special(s, "Summer$20Holidays", summer);
    BCustomSchedule custom = new BCustomSchedule();
    custom.getYear().setYear(2030);
    custom.setWeeksOfMonth(set(new BWeekOfMonthSchedule(), 7)); // the first seven days of each month
    special(s, "Custom", custom);
    BWeekAndDaySchedule thanksgiving = new BWeekAndDaySchedule();
    thanksgiving.setMonths(set(new BMonthSchedule(), BMonth.november.getOrdinal()));
    thanksgiving.setWeekdays(set(new BWeekdaySchedule(), BWeekday.thursday.getOrdinal()));
    thanksgiving.setWeeksOfMonth(set(new BWeekOfMonthSchedule(), 4));
    special(s, "Thanksgiving", thanksgiving);
    return s;
  }

  private static BTimeSchedule time(int from, int to, boolean value)
  {
    BTimeSchedule t = new BTimeSchedule(BTime.make(from, 0, 0), BTime.make(to % 24, 0, 0));
    t.setEffectiveValue(new BStatusBoolean(value));
    return t;
  }

  private static <T extends BEnumSetSchedule> T set(T s, int ordinal)
  {
    s.setSet(BEnumSet.make(new int[] { ordinal }));
    return s;
  }

  private static void special(BBooleanSchedule s, String name, BAbstractSchedule days)
  {
    BDailySchedule special = new BDailySchedule();
    special.setDays(days);
    special.getDay().add(time(0, 24, false));
    s.getSpecialEvents().add(name, special);
  }

  private BBooleanSchedule schedule(String name) { return (BBooleanSchedule) schedules.get(name); }

  /**
   * A policy of the schedule of /Schedules (of /Schedules itself for ""), added to the channel's
   * policies and called back as a started station calls back the policies it holds.
   */
  private <T extends BCloudSchedulePolicy> T policy(T policy, String schedule) throws Exception
  {
    policy.setScheduleReference(BOrd.make("station:|slot:/Schedules" + (schedule.isEmpty() ? "" : "/" + schedule)));
    policies.add(schedule + policy.getType().getTypeName(), policy);
    policy.stationStarted();
    return policy;
  }

  /** Executes the descriptor and waits for its outcome. */
  private static void run(BAbstractDescriptor d) throws Exception
  {
    String before = d.getLastSuccess().encodeToString() + d.getLastFailure().encodeToString();
    d.execute();
    assertTrue(BehindLicence.await(() -> !before.equals(d.getLastSuccess().encodeToString() + d.getLastFailure().encodeToString())), "outcome of " + d);
  }

  /** The iCalendar texts that the cloud received. */
  private List<String> sent()
  {
    String op = "POST /exportSchedule ";
    return cloud.getRequests().stream().filter(r -> r.startsWith(op))
      .map(r -> new JSONObject(r.substring(op.length())).getJSONArray("data").getJSONObject(0).getString("ics"))
      .collect(Collectors.toList());
  }

  /** The lines of the event of the special event or weekday. */
  private static List<String> event(String ics, String parent)
  {
    return Arrays.stream(ics.split("BEGIN:VEVENT")).filter(e -> e.contains("\r\nX-TRIDIUM-NIAGARA-PARENT:" + parent + "\r\n"))
      .findFirst().map(e -> Arrays.asList(e.split("\r\n"))).orElseThrow(() -> new AssertionError("no event of " + parent + " in " + ics));
  }

  private static Object result(BCompletableFutureWrapper w) throws Exception { return w.getFuture().get().get(); }

  /** The result of importing the text with the policy, with its status and messages. */
  private static CloudScheduleReceiveResult receive(BCloudScheduleImportPolicy policy, String ics) throws Exception
  {
    return (CloudScheduleReceiveResult) result(policy.importSchedule(BString.make(ics)));
  }

  /** The iCalendar text but the lines that name the schedule or the time of the export. */
  private static String same(String ics)
  {
    return Arrays.stream(ics.split("\r\n")).filter(l -> !l.matches("(UID|DTSTAMP|LAST-MODIFIED|X-WR-CALNAME):.*")).collect(Collectors.joining("\n"));
  }

  private static List<String> specialEvents(BBooleanSchedule s)
  {
    return Arrays.stream(s.getSpecialEventsChildren()).map(BDailySchedule::getName).collect(Collectors.toList());
  }

  private static BAbsTime at(int year, BMonth month, int day) { return BAbsTime.make(year, month, day, 12, 0, 0, 0); }

  private String id(String schedule) { return TagUtil.getCloudIdString(schedules.get(schedule)).get(); }

  @Test
  void anExportPolicySendsTheScheduleOnExecuteAndExportScheduleButUnchangedOnlyWhenForced() throws Exception
  {
    BCalendarSchedule holidays = new BCalendarSchedule();
    holidays.add("newYear", new BDateSchedule(1, BMonth.january, -1));
    schedules.add("holidays", holidays);
    BScheduleReference reference = new BScheduleReference();
    reference.set(BScheduleReference.ref, BOrd.make("station:|slot:/Schedules/holidays"));
    special(schedule("lights"), "Holidays", reference);
    run(ids);
    BCloudScheduleExportPolicy policy = policy(new BCloudScheduleExportPolicy(), "lights");
    run(policy);
    assertEquals(1, sent().size());
    String ics = sent().get(0);
    assertTrue(printed.toString().contains("schedule " + id("lights") + "\nBEGIN:VCALENDAR\r\n"), printed.toString());
    for (String line : new String[] { "UID:" + id("lights"), "X-TRIDIUM-NIAGARA-CLASS:schedule:BooleanSchedule",
      "X-TRIDIUM-NIAGARA-DEFAULT-OUTPUT;NULL-STATUS=false;VALUE=BOOLEAN:false", "X-TRIDIUM-NIAGARA-FACETS:trueText=baja:String:On|falseText=baja:String:Off" })
      assertTrue(ics.contains("\r\n" + line + "\r\n"), line);
    int year = BAbsTime.now().getYear();
    List<String> monday = event(ics, "Monday");
    assertTrue(monday.containsAll(List.of("X-TRIDIUM-NIAGARA-EFFECTIVE-VALUE;VALUE=BOOLEAN:true", "RRULE:FREQ=WEEKLY;UNTIL=" + year + "1231T000000;BYDAY=MO")), monday.toString());
    assertTrue(monday.stream().anyMatch(l -> l.matches("DTSTART:" + year + "010\\dT080000")), monday.toString());
    assertTrue(event(ics, "Christmas").contains("X-TRIDIUM-NIAGARA-CLASS:schedule:DateSchedule"));
    assertTrue(event(ics, "Summer Holidays").contains("X-TRIDIUM-NIAGARA-CLASS:schedule:DateRangeSchedule"));
    assertTrue(event(ics, "Custom").containsAll(List.of("X-TRIDIUM-NIAGARA-CLASS:schedule:CustomSchedule", "X-TRIDIUM-NIAGARA-YEAR:2030")));
    assertTrue(event(ics, "Custom").stream().anyMatch(l -> l.startsWith("RRULE:FREQ=MONTHLY;") && l.endsWith(";BYDAY=1SU,1MO,1TU,1WE,1TH,1FR,1SA")));
    assertTrue(event(ics, "Thanksgiving").contains("X-TRIDIUM-NIAGARA-CLASS:schedule:WeekAndDaySchedule"));
    assertTrue(event(ics, "Holidays").contains("SUMMARY:Holidays newYear time"));

    run(policy);
    assertEquals(1, sent().size());
    assertEquals(Boolean.TRUE, result(policy.exportSchedule(BBoolean.TRUE)));
    assertEquals(2, sent().size());
    schedule("lights").getWeek().get(BWeekday.tuesday).add(time(9, 12, true));
    run(policy);
    assertEquals(3, sent().size());
    assertTrue(event(sent().get(2), "Tuesday").contains("RRULE:FREQ=WEEKLY;UNTIL=" + year + "1231T000000;BYDAY=TU"));
  }

  @Test
  void aDateRangeToTheLastDayOfTheMonthOrOverDaysOfAnyMonthAndYearIsExportedWithItsOwnEnd() throws Exception
  {
    int year = BAbsTime.now().getYear();
    BDateRangeSchedule february = new BDateRangeSchedule();
    february.setStart(new BDateSchedule(1, BMonth.february, year));
    february.setEnd(new BDateSchedule(32, BMonth.february, year)); // 32: the last day of the month
    special(schedule("lights"), "February", february);
    BDateRangeSchedule firstHalf = new BDateRangeSchedule();
    firstHalf.setStart(new BDateSchedule(1, BMonth.january, -1));
    firstHalf.setEnd(new BDateSchedule(15, BMonth.january, -1));
    firstHalf.getStart().setMonth(-1);
    firstHalf.getEnd().setMonth(-1);
    special(schedule("lights"), "FirstHalf", firstHalf);
    run(ids);
    result(policy(new BCloudScheduleExportPolicy(), "lights").exportSchedule(BBoolean.TRUE));
    List<String> lines = event(sent().get(0), "February");
    assertTrue(lines.contains("RRULE:FREQ=DAILY;UNTIL=" + year + "02" + YearMonth.of(year, 2).lengthOfMonth() + "T000000"), lines.toString());
    lines = event(sent().get(0), "FirstHalf");
    assertTrue(lines.stream().anyMatch(l -> l.startsWith("RRULE:FREQ=MONTHLY;UNTIL=" + year + "1215T000000;BYMONTHDAY=1,")), lines.toString());
  }

  @Test
  void theContainerExecutesItsEnabledPoliciesAndRetriesThoseInFault() throws Exception
  {
    run(ids);
    BCloudScheduleExportPolicy lights = policy(new BCloudScheduleExportPolicy(), "lights");
    BCloudScheduleExportPolicy copy = policy(new BCloudScheduleExportPolicy(), "copy");
    cloud.setStatus(503);
    policies.executeAll();
    assertTrue(BehindLicence.await(() -> lights.isFault() && copy.isFault()), "faults");
    assertEquals(2, sent().size());
    copy.setEnabled(false);
    cloud.setStatus(200);
    BAbsTime failed = lights.getLastFailure();
    policies.retryFailedPolicies();
    assertTrue(BehindLicence.await(() -> lights.getLastSuccess().isAfter(failed) && !lights.isFault()), "retry");
    assertEquals(3, sent().size());
    assertTrue(sent().get(2).contains("\r\nUID:" + id("lights") + "\r\n"));
  }

  @Test
  void aPolicyFaultsUntilItsReferenceIsAControlScheduleWithACloudIdAndMakesAnImportTargetReadOnly() throws Exception
  {
    BCloudScheduleExportPolicy folder = policy(new BCloudScheduleExportPolicy(), "");
    BCloudScheduleExportPolicy missing = policy(new BCloudScheduleExportPolicy(), "missing");
    BCloudScheduleExportPolicy lights = policy(new BCloudScheduleExportPolicy(), "lights");
    assertEquals(lex.get("schedule.policy.reference.classType"), folder.getFaultCause());
    assertEquals(lex.get("schedule.policy.reference.unresolved"), missing.getFaultCause());
    assertEquals(lex.get("schedule.policy.reference.noCloudId"), lights.getFaultCause());
    run(folder);
    assertTrue(folder.isFault() && lights.isFault());
    run(ids);
    assertTrue(BehindLicence.await(() -> !lights.isFault() && lights.getFaultCause().isEmpty()), "cloud ids updated");
    assertTrue(missing.isFault());

    assertFalse(Flags.isReadonly(schedules, schedules.getProperty("copy")));
    policy(new BCloudScheduleImportPolicy(), "copy");
    assertTrue(Flags.isReadonly(schedules, schedules.getProperty("copy")));
  }

  @Test
  void importScheduleRebuildsTheScheduleThatExportWrote() throws Exception
  {
    run(ids);
    result(policy(new BCloudScheduleExportPolicy(), "lights").exportSchedule(BBoolean.TRUE));
    BCloudScheduleImportPolicy policy = policy(new BCloudScheduleImportPolicy(), "copy");
    CloudScheduleReceiveResult r = receive(policy, sent().get(0));
    assertTrue(r.isSuccessful(), r.getMessages().toString());
    assertFalse(policy.getSupervisorVersion().isNull());
    assertEquals(specialEvents(schedule("lights")), specialEvents(schedule("copy")));
    result(policy(new BCloudScheduleExportPolicy(), "copy").exportSchedule(BBoolean.TRUE));
    assertEquals(same(sent().get(0)), same(sent().get(1)));

    String reference = "X-TRIDIUM-NIAGARA-CLASS:schedule:ScheduleReference\r\nX-TRIDIUM-NIAGARA-PARENT:Christmas";
    assertTrue(receive(policy, sent().get(0).replace(reference.replace("ScheduleReference", "DateSchedule"), reference)).isSuccessful());
    assertTrue(((BDailySchedule) schedule("copy").getSpecialEvents().get("Christmas")).getDays() instanceof BScheduleReference);
  }

  @Test
  void iCalendarThatNamesNoNiagaraClassIsImportedByTheHeuristicReverterWhenTheChannelConfigSaysSo() throws Exception
  {
    run(ids);
    BCloudScheduleImportPolicy policy = policy(new BCloudScheduleImportPolicy(), "copy");
    String ics = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Example//Calendar//EN",
      "BEGIN:VEVENT", "UID:1", "DTSTAMP:20260101T000000Z", "DTSTART:20260105T080000", "DTEND:20260105T170000",
      "RRULE:FREQ=WEEKLY;BYDAY=MO,WE", "SUMMARY:Office hours", "END:VEVENT",
      "BEGIN:VEVENT", "UID:2", "DTSTAMP:20260101T000000Z", "DTSTART:20261225T000000", "DTEND:20261226T000000", "SUMMARY:Christmas", "END:VEVENT",
      "BEGIN:VEVENT", "UID:3", "DTSTAMP:20260101T000000Z", "DTSTART:20260115T090000", "DTEND:20260115T100000",
      "RRULE:FREQ=MONTHLY;BYMONTHDAY=15;UNTIL=20260615T235959", "SUMMARY:Monthly review", "END:VEVENT",
      "BEGIN:VEVENT", "UID:4", "DTSTAMP:20260101T000000Z", "DTSTART:20260120T090000", "DTEND:20260120T100000",
      "RRULE:FREQ=MONTHLY;UNTIL=20260620T235959", "SUMMARY:Monthly check", "END:VEVENT", "END:VCALENDAR", "");
    assertEquals("Fail", receive(policy, ics).getStatus());
    assertTrue(policy.getFaultCause().startsWith(lex.get("schedule.policy.import.validation.failure")));

    channel.getChannelConfig().set("useHeuristics", BBoolean.TRUE);
    assertTrue(receive(policy, ics).isSuccessful());
    BBooleanSchedule copy = schedule("copy");
    for (BWeekday day : new BWeekday[] { BWeekday.monday, BWeekday.wednesday })
      assertEquals(BTime.make(8, 0, 0), copy.getWeek().get(day).getChildren(BTimeSchedule.class)[0].getStart());
    assertEquals(0, copy.getWeek().get(BWeekday.tuesday).getChildren(BTimeSchedule.class).length);
    BDateSchedule christmas = (BDateSchedule) ((BDailySchedule) copy.getSpecialEvents().get("Christmas")).getDays();
    assertEquals(List.of(2026, 11, 25), List.of(christmas.getYear(), christmas.getMonth(), christmas.getDay()));
    BGeneralSchedule review = (BGeneralSchedule) ((BDailySchedule) copy.getSpecialEvents().get("Monthly$20review")).getDays();
    assertTrue(review.isEffective(at(2026, BMonth.february, 15)));
    assertFalse(review.isEffective(at(2026, BMonth.february, 16)) || review.isEffective(at(2026, BMonth.july, 15)));
    assertEquals(BAbsTime.make(2026, BMonth.march, 15, 0, 0, 0, 0), review.nextEvent(at(2026, BMonth.march, 1)));
    BAbstractSchedule check = ((BDailySchedule) copy.getSpecialEvents().get("Monthly$20check")).getDays();
    assertTrue(check.isEffective(at(2026, BMonth.february, 20)) && !check.isEffective(at(2026, BMonth.february, 21)));
  }

  @Test
  void anImportThatDoesNotParseIsOfAnotherTypeOrMeetsAReadOnlyImportedScheduleFailsAndLeavesItAsItWas() throws Exception
  {
    run(ids);
    result(policy(new BCloudScheduleExportPolicy(), "lights").exportSchedule(BBoolean.TRUE));
    BCloudScheduleImportPolicy policy = policy(new BCloudScheduleImportPolicy(), "lights");
    BBooleanSchedule lights = schedule("lights");
    BAbsTime modified = lights.getLastModified();
    CloudScheduleReceiveResult r = receive(policy, "this is not iCalendar");
    assertEquals("Fail", r.getStatus());
    assertTrue(r.getMessages().contains("The request does not contain valid iCalendar format."), r.getMessages().toString());
    assertTrue(policy.isFault() && policy.getFaultCause().startsWith(lex.get("schedule.policy.import.validation.failure")));

    r = receive(policy, sent().get(0).replace("CLASS:schedule:BooleanSchedule", "CLASS:schedule:NumericSchedule"));
    assertEquals("Fail", r.getStatus());
    assertTrue(r.getMessages().get(0).startsWith("Wrong schedule type received"), r.getMessages().toString());
    assertEquals(lex.get("schedule.policy.import.wrong.type"), policy.getFaultCause());
    assertEquals(modified, lights.getLastModified());

    lights.add("importExt", new BScheduleImportExt() { @Override public void doExecute() { } });
    modified = lights.getLastModified();
    r = receive(policy, sent().get(0));
    assertEquals(List.of("Fail", lex.get("schedule.policy.readonly")), List.of(r.getStatus(), r.getMessages().get(0)));
    assertEquals(lex.get("schedule.policy.readonly"), policy.getFaultCause());
    assertEquals(modified, lights.getLastModified());
  }
}
