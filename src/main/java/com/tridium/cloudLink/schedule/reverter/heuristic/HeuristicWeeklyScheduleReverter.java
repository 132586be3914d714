/*
 * Builds a weekly control schedule from a schedule-specific iCalendar. revert picks the schedule
 * subtype from the calendar's control schedule type and splits the events into weekday-frequency
 * and other events. getRange then computes the effective date range and moves to the special list
 * any weekday event whose start or last occurrence lies more than a week from the calendar's
 * extremes. Weekday events become time slots on each listed weekday, while special events become
 * daily schedules. Order matters: getRange changes both lists, and addSpecialEvents reads the
 * effective range that was set just before it.
 */
package com.tridium.cloudLink.schedule.reverter.heuristic;

import biweekly.util.ByDay;
import biweekly.util.ICalDate;
import biweekly.util.Recurrence;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.schedule.converter.ConverterUtils;
import com.tridium.cloudLink.schedule.plugin.AlwaysEffective;
import com.tridium.cloudLink.schedule.plugin.CalName;
import com.tridium.cloudLink.schedule.plugin.CleanupExpiredEvents;
import com.tridium.cloudLink.schedule.plugin.DefaultOutput;
import com.tridium.cloudLink.schedule.plugin.EffectiveValue;
import com.tridium.cloudLink.schedule.plugin.Facets;
import com.tridium.cloudLink.schedule.plugin.ScanLimit;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.plugin.Union;
import com.tridium.cloudLink.schedule.reverter.ICalendarReverter;
import com.tridium.cloudLink.schedule.reverter.strict.TimeScheduleReverter;
import com.tridium.util.EscUtil;

import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BStringSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BWeekday;

public class HeuristicWeeklyScheduleReverter implements ICalendarReverter<ScheduleVCalendar> {
  /**
   * Reverts iCalendar to Baja Weekly Schedule
   *
   * @param ical Schedule-specific ICalendar
   * @return BAbstractSchedule
   */
  @Override
  public BAbstractSchedule revert(final ScheduleVCalendar ical) {

    // A null calendar yields null rather than an empty schedule.
    if (ical == null) {
      return null;
    }

    BWeeklySchedule schedule = makeWeeklyScheduleByCalType(ical);

    // The two filters are exact complements, so each event starts in exactly one of these lists.
    final var weekdayEvents = getWeekdayEvents(ical);
    final var specialEvents = getSpecialEvents(ical);

    // This must run before the two add calls because it moves events between the lists, and
    // recurring specials are later bounded by the range stored here.
    final BDateRangeSchedule range = getRange(ical, weekdayEvents, specialEvents);
    schedule.setEffective(range);

    addWeekdayEvents(schedule, weekdayEvents);
    addSpecialEvents(schedule, specialEvents);

    addProperties(schedule, ical);

    return schedule;
  }

  @Override
  public boolean isStrict() {
    return false;
  }

  private BWeeklySchedule makeWeeklyScheduleByCalType(final ScheduleVCalendar ical) {
    // An unknown or missing type falls through to a boolean schedule.
    String scheduleType = ConverterUtils.getControlScheduleType(ical);
    Object result;

    if (CloudLinkConstants.NUMERIC_SCHEDULE_TS.equals(scheduleType)) {
      result = new BNumericSchedule();
    } else if (CloudLinkConstants.ENUM_SCHEDULE_TS.equals(scheduleType)) {
      result = new BEnumSchedule();
    } else if (CloudLinkConstants.STRING_SCHEDULE_TS.equals(scheduleType)) {
      result = new BStringSchedule();
    } else {
      result = new BBooleanSchedule();
    }
    return (BWeeklySchedule) result;
  }


  private BDateRangeSchedule getRange(final ScheduleVCalendar ical,
                                      final List<ScheduleVEvent> weekdayEvents,
                                      final List<ScheduleVEvent> specialEvents
  ) {
    BDateSchedule rangeStart = null;
    BDateSchedule rangeEnd = null;

    List<ScheduleVEvent> allEvents = ical.getScheduleEvents();

    // The earliest start is taken over all events, not only weekday ones; with no events it falls
    // back to NO_DATE.
    ICalDate earliestStart =
        allEvents.stream()
            .map(e -> e.getDateStart().getValue())
            .reduce((d1, d2) -> d1.before(d2) ? d1 : d2)
            .orElse(ScheduleVEvent.NO_DATE);
    // Events that start more than a week later than earliest existing event
    // should be removed from weekday schedule and added to special events
    List<ScheduleVEvent> startNotFitting = weekdayEvents.stream()
            .filter(e ->
                (e.getDateStart().getValue().getTime() - earliestStart.getTime()) > 604800000L
            )
            .collect(Collectors.toList());

    // 604800000 ms is seven days. For example, if the earliest start is the 1st and a weekday
    // event first starts on the 9th, the gap is eight days and that event becomes a special event.
    weekdayEvents.removeAll(startNotFitting);
    specialEvents.addAll(startNotFitting);

    // The range start is set only for a positive epoch time; otherwise it stays unset.
    if (earliestStart.getTime() > 0) {
      final Calendar cals = Calendar.getInstance();
      cals.setTime(earliestStart);
      // The zero-based Calendar month is passed unchanged to BMonth.make, and the local default
      // time zone decides the day.
      rangeStart =
          new BDateSchedule(
              cals.get(Calendar.DAY_OF_MONTH),
              BMonth.make(cals.get(Calendar.MONTH)),
              cals.get(Calendar.YEAR)
              );
    }

    // The latest last occurrence is computed over all events, including those just moved to the
    // special list.
    ICalDate latestEnd =
        allEvents.stream()
            .map(ScheduleVEvent::getLastOccurrence)
            .reduce((d1, d2) -> d1.after(d2) ? d1 : d2)
            .orElse(ScheduleVEvent.NO_END_DATE);
    // Events that end more than a week earlier than the latest existing event
    // should be removed from weekday schedule and added to special events
    List<ScheduleVEvent> endNotFitting = weekdayEvents.stream()
        .filter(e ->
            (latestEnd.getTime() - e.getLastOccurrence().getTime()) > 604800000L
        )
        .collect(Collectors.toList());

    // Only events still in the weekday list are tested, so no event is added to the special list
    // twice.
    weekdayEvents.removeAll(endNotFitting);
    specialEvents.addAll(endNotFitting);

    // The range end is set only when the latest occurrence is before NO_END_DATE, so an open-ended
    // event leaves the end unset.
    if (latestEnd.getTime() < ScheduleVEvent.NO_END_DATE.getTime()) {
      final Calendar cale = Calendar.getInstance();
      cale.setTime(latestEnd);
      rangeEnd =
          new BDateSchedule(
              cale.get(Calendar.DAY_OF_MONTH),
              BMonth.make(cale.get(Calendar.MONTH)),
              cale.get(Calendar.YEAR)
          );
    }

    // An unset start or end keeps the defaults of a new BDateRangeSchedule.
    BDateRangeSchedule range = new BDateRangeSchedule();
    if (rangeStart != null) {
      range.setStart(rangeStart);
    }
    if (rangeEnd != null) {
      range.setEnd(rangeEnd);
    }

    return range;
  }

  private void addWeekdayEvents(final BWeeklySchedule schedule, final List<ScheduleVEvent> weeklyEvents) {
    for (ScheduleVEvent event : weeklyEvents) {

      // Weekday events are assumed to carry a recurrence rule; only its by-day list is used here,
      // and any week numbers are ignored.
      List<ByDay> dows = event.getRecurrenceRule().getValue().getByDay();
      if (!dows.isEmpty()) {

        for (ByDay dow : dows) {
          // A separate time schedule is reverted for each weekday, so days never share one
          // component. Boolean schedules get true as the slot value.
          final BTimeSchedule ts = (BTimeSchedule) timeScheduleReverter.revert(event);
          if (schedule instanceof BBooleanSchedule)
            ts.setEffectiveValue(new BStatusBoolean(true));
          final BWeekSchedule ws = (BWeekSchedule) schedule.getSchedule().get("week");
          // This relies on the ordinal order of the biweekly DayOfWeek enum matching
          // BWeekday.make.
          final BDaySchedule day = ws.get(BWeekday.make(dow.getDay().ordinal()));
          day.add(ts);
        }
      }
      else {
        // An event with no weekdays is logged and added nowhere.
        log.log(Level.INFO, String.format("Empty set of recurrence days for weekday schedule event '%s': ", event.getSummary()));
      }
    }
  }

  private void addSpecialEvents(final BWeeklySchedule schedule, final List<ScheduleVEvent> specialEvents) {
    BCompositeSchedule specials = schedule.getSpecialEvents();
    for (ScheduleVEvent event : specialEvents) {
      // A null result means an unsupported recurrence, and that event is dropped.
      BDailySchedule special = makeSpecialEvent(event, schedule.getEffective());
      if (special != null) {
        BTimeSchedule ts = (BTimeSchedule) timeScheduleReverter.revert(event);
        if (schedule instanceof BBooleanSchedule)
          ts.setEffectiveValue(new BStatusBoolean(true));
        special.getDay().add(ts);
        // Only the summary object is checked here; a summary with a null value is still added
        // under the NO_NAME fallback from getEscapedName.
        if (event.getSummary() != null)
          specials.add(getEscapedName(event), special);
        else
          specials.add(special);
      }
    }
  }

  /**
   * Each optional calendar property is copied only when present; effective value and default
   * output status are always set.
   */
  private void addProperties(final BWeeklySchedule schedule, final ScheduleVCalendar ical) {
    AlwaysEffective alwaysEffective = ical.getAlwaysEffective();
    if (null != alwaysEffective) {
      schedule.setAlwaysEffective(alwaysEffective.getValue());
    }

    CalName calName = ical.getCalName();
    if (null != calName) {
      // The calendar name is added as a new named slot rather than set through a property setter.
      schedule.add("calendarName", BString.make(calName.getValue()));
    }

    EffectiveValue effectiveValue = ical.getEffectiveValue();
    if (null != effectiveValue) {
      schedule.setEffectiveValue((BStatusValue) BStatusValue.make(effectiveValue.getBvalue()));
    }
    else {
      // Without an explicit value, the effective value defaults to boolean true.
      schedule.setEffectiveValue(new BStatusBoolean(true)); // by default: schedule is valid
    }
    Facets facets = ical.getFacets();
    if (null != facets) {
      BFacets decodedFacets = facets.getBajaFacets();
      schedule.setFacets(decodedFacets);
    }
    Union union = ical.getUnion();
    if (null != union) {
      schedule.setUnion(union.getValue());
    }
    DefaultOutput defaultOutput = ical.getDefaultOutput();
    // The existing default output status is changed in place; if there is no default output, it is
    // marked null.
    BStatusValue exStatus = schedule.getDefaultOutput();
    if (null != defaultOutput) {
      exStatus.setValueValue(defaultOutput.getBvalue());
      exStatus.setStatusNull(false);
    }
    else {
      exStatus.setStatusNull(true);
    }
    CleanupExpiredEvents cleanup = ical.getCleanupExpiredEvents();
    if (null != cleanup) {
      schedule.setCleanupExpiredEvents(cleanup.getValue());
    }
    ScanLimit propScanLimit = ical.getScanLimit();
    if (null != propScanLimit) {
      // The scan limit duration is carried over in milliseconds.
      BRelTime bRelTime = BRelTime.make(propScanLimit.getValue().toMillis());
      schedule.setScanLimit(bRelTime);
    }
  }

  private List<ScheduleVEvent> getWeekdayEvents(final ScheduleVCalendar ical) {
    return ical.getScheduleEvents().stream()
        .filter(e -> ConverterUtils.hasWeekdayFrequency(e))
        .collect(Collectors.toList());
  }

  private List<ScheduleVEvent> getSpecialEvents(final ScheduleVCalendar ical) {
    return ical.getScheduleEvents().stream()
        .filter(e -> !ConverterUtils.hasWeekdayFrequency(e))
        .collect(Collectors.toList());
  }

  /**
   * Non-recurring events become a single date, and regularly recurring ones go through the
   * recurring reverter. Anything else returns null and is logged.
   */
  private BDailySchedule makeSpecialEvent(final ScheduleVEvent event, final BDateRangeSchedule range) {
    BDailySchedule newSchedule = new BDailySchedule();
    BAbstractSchedule recurrenceSchedule = null;
    if (ConverterUtils.isNotRecurring(event)) {
      recurrenceSchedule = nonRecurringEventReverter.revert(event);
    }
    else if (ConverterUtils.isRecurringRegularly(event)) {
      // The recurring reverter instance is shared, so its range is reset before every revert.
      recurringEventReverter.setRange(range);
      recurrenceSchedule = recurringEventReverter.revert(event);
    }

    if (recurrenceSchedule == null) {
      log.info("Unsupported recurrence rule for event: " + event.getUid());
      return null;
    }

    newSchedule.setDays(recurrenceSchedule);

    return newSchedule;
  }

  String getEscapedName(final ScheduleVEvent event) {
    // Returns NO_NAME when the event, its summary or the summary value is null; otherwise it
    // escapes the summary for use as a slot name.
    if (null == event || null == event.getSummary() || null == event.getSummary().getValue())
      return NO_NAME;
    return EscUtil.slot.escape(event.getSummary().getValue());

  }

  /**
   * These reverters are created once per instance and reused for every event.
   */
  private final TimeScheduleReverter timeScheduleReverter = new TimeScheduleReverter();

  private final NonRecurringEventReverter nonRecurringEventReverter = new NonRecurringEventReverter();

  /**
   * This reverter keeps range state between setRange and revert.
   */
  private final RecurringEventReverter recurringEventReverter = new RecurringEventReverter();

  private static final String NO_NAME = "noname";
  static final Logger log = Logger.getLogger("cloudLink.channel.schedule");
}
