package com.tridium.cloudLink.schedule.reverter.heuristic;

import biweekly.util.ByDay;
import biweekly.util.DayOfWeek;
import biweekly.util.Frequency;
import biweekly.util.ICalDate;
import biweekly.util.Recurrence;

import com.tridium.cloudLink.schedule.BGeneralSchedule;
import com.tridium.cloudLink.schedule.converter.ConverterUtils;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.reverter.IVEventReverter;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDayOfMonthSchedule;
import javax.baja.schedule.BMonthSchedule;
import javax.baja.schedule.BWeekOfMonthSchedule;
import javax.baja.schedule.BWeekdaySchedule;
import javax.baja.schedule.BYearSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.util.BEnumSet;

public class RecurringEventReverter implements IVEventReverter<ScheduleVEvent> {

  /**
   * Reverts a recurring event into a BGeneralSchedule or in special cases
   * BDateRangeSchedule or BDateSchedule
   */
  @Override
  public BAbstractSchedule revert(final ScheduleVEvent event) {
    final Date firstStart = event.getDateStart().getValue(); // never null for recurring event
    final Calendar cal = Calendar.getInstance();
    cal.setTime(firstStart);

    final BGeneralSchedule generalSchedule = new BGeneralSchedule();

    if (!ConverterUtils.isSameDay(firstStart, rangeStart))
      generalSchedule.setNotBefore(
          BAbsTime.make(
              extractAbsTimeFrom(firstStart),
              BTime.DEFAULT // the event start considered to be the first one
          )
      );
    final Recurrence rec = event.getRecurrenceRule().getValue();

    Integer interval = rec.getInterval();

    if (null != interval)
      generalSchedule.setInterval(interval);

    setYear(generalSchedule, -1);
    setMonths(generalSchedule, rec.getByMonth());
    setDays(generalSchedule, rec.getByMonthDay());
    setWeekdays(generalSchedule, rec.getByDay());

    if (Frequency.YEARLY.equals(rec.getFrequency())) {
      // special case: the event start year is not within range
      // but the month & day do match
      // TODO: corner case where month of event start is within range and months of the next years are not
      if (rangeStart.before(firstStart) && ConverterUtils.isSameYear(rangeStart, firstStart))
        generalSchedule.setNotBefore(BAbsTime.DEFAULT);
      if (isWildcard(generalSchedule)) {
        setMonths(generalSchedule, Collections.singletonList(cal.get(Calendar.MONTH) + 1));
        setDays(generalSchedule, Collections.singletonList(cal.get(Calendar.DAY_OF_MONTH)));
      }
    }
    // with no by-parts a monthly or weekly event recurs on the day of its first start
    else if (Frequency.MONTHLY.equals(rec.getFrequency()) && isWildcard(generalSchedule))
      setDays(generalSchedule, Collections.singletonList(cal.get(Calendar.DAY_OF_MONTH)));
    else if (Frequency.WEEKLY.equals(rec.getFrequency()) && isWildcard(generalSchedule))
      setWeekdays(generalSchedule, Collections.singletonList(new ByDay(DayOfWeek.values()[cal.get(Calendar.DAY_OF_WEEK) - 1])));

    ICalDate lastStart = event.getLastOccurrence();

    if (!lastStart.equals(ScheduleVEvent.NO_END_DATE))
      generalSchedule.setUntil(
          BAbsTime.make(
              extractAbsTimeFrom(lastStart),
              ConverterUtils.EOD // the event end considered to be the last one
          )
      );

    // trying to simplify the schedule
    BAbstractSchedule simplified = simplify(generalSchedule, firstStart, lastStart);

    if (ConverterUtils.isSameDay(lastStart, rangeEnd))
      return simplified;

    if (simplified instanceof BDateSchedule
        || simplified instanceof BDateRangeSchedule)
      return simplified;

    return generalSchedule;
  }

  /**
   * Sets boundaries for the specified custom schedule in terms of year.
   *
   * @param schedule General schedule to set the year
   * @param year A value of -1 leads to wildcard schedule set. Any positive value indicates a specific year
   */
  private void setYear(final BCustomSchedule schedule, final int year) {
    final BYearSchedule yearSchedule = new BYearSchedule();
    yearSchedule.setYear(year);
    yearSchedule.setAlwaysEffective(year == -1);
    schedule.setYear(yearSchedule);
  }

  /**
   * Sets boundaries for the specified custom schedule in terms of month.
   *
   * @param schedule General schedule to set the month
   * @param byMonth Month numbers. Values should follow standard calendar, not Baja notation
   */
  private void setMonths(final BCustomSchedule schedule, final List<Integer> byMonth) {
    if (byMonth != null && !byMonth.isEmpty()) {
      final int[] months = byMonth.stream().mapToInt(m -> m - 1).toArray();
      final BMonthSchedule month = new BMonthSchedule();

      month.setSet(BEnumSet.make(months));
      schedule.setMonths(month);
    }
  }

  /**
   * Sets boundaries for the specified custom schedule in terms of day of month.
   *
   * @param schedule Singular general schedule to set the day
   * @param byMonthDay Days of the month. Methods accepts -1 to indicate the last day of the month
   */
  private void setDays(final BCustomSchedule schedule, final List<Integer> byMonthDay) {
    if (byMonthDay != null && !byMonthDay.isEmpty()) {
      // iCalendar uses -1 to indicate the last day of the month,
      // so this has to be converted for Baja
      final int[] days =
          byMonthDay.stream().mapToInt(i -> i).map(d -> d == -1 ? 32 : d).toArray();
      final BDayOfMonthSchedule dom = new BDayOfMonthSchedule();

      dom.setSet(BEnumSet.make(days));
      schedule.setDaysOfMonth(dom);
    }
  }

  /**
   * Sets boundaries for the specified custom schedule in terms of weekday and week of the month accordingly.
   *
   * @param schedule General schedule to set the weekday & week of month
   * @param byWeekday Weekdays, potentially with week number included
   */
  private void setWeekdays(final BCustomSchedule schedule, final List<ByDay> byWeekday) {
    if (byWeekday != null && !byWeekday.isEmpty()) {
      // set of weekdays should not be duplicated , but in case if the set type is employed
      // the elements are unique even if not equal
      // i.e. MO, MO(+1), MO(-1)
      Map<DayOfWeek, Set<ByDay>> grouped = byWeekday.stream()
          .collect(Collectors.groupingBy(wd -> wd.getDay(),
              Collectors.toSet()));

      final int[] days = grouped.keySet().stream()
          .mapToInt(d -> d.ordinal())
          .toArray();

      final BWeekdaySchedule dow = new BWeekdaySchedule();
      if (days.length < 7) {
        dow.setSet(BEnumSet.make(days));
      }
      schedule.setWeekdays(dow);

      if (days.length > 0) {
        // week day set should only be handled for the same week day name
        // so getting a representative value to handle with
        Set<ByDay> weekOccurrences = grouped.get(DayOfWeek.values()[days[0]]);
        final int[] weeks = weekOccurrences.stream()
            .filter(i -> i.getNum() != null)
            .mapToInt(d -> d.getNum())
            .toArray();

        if (weeks.length > 0) {
          final BWeekOfMonthSchedule wom = new BWeekOfMonthSchedule();
          wom.setSet(BEnumSet.make(weeks));
          schedule.setWeeksOfMonth(wom);
        }
      }
    }
  }

  /**
   * Tries to simplify a generic schedule to BDateRangeSchedule, BDateSchedule or stays
   * with initial BGeneralSchedule
   */
  private BAbstractSchedule simplify(final BGeneralSchedule schedule,
                                     final Date startDate,
                                     final Date endDate) {

    // check out week number
    if (schedule.getWeeksOfMonth().getSet().getOrdinals().length > 0)
      return schedule;

    final BDateSchedule startSchedule = new BDateSchedule();
    startSchedule.setYear(schedule.getYear().getYear());
    startSchedule.getMonthSchedule().setSet(schedule.getMonths().getSet());
    startSchedule.getDaySchedule().setSet(schedule.getDaysOfMonth().getSet());
    startSchedule.getWeekdaySchedule().setSet(schedule.getWeekdays().getSet());

    // case of wildcard
    if (isWildcard(schedule)) {
      final Calendar cal = Calendar.getInstance();
      cal.setTime(startDate);
      startSchedule.setYear(cal.get(Calendar.YEAR));
      startSchedule.setMonth(cal.get(Calendar.MONTH));
      startSchedule.setDay(cal.get(Calendar.DAY_OF_MONTH));
    }

    if (isFixedDate(startSchedule)) {
      final Calendar calend = Calendar.getInstance();
      calend.setTime(endDate);
      BDateSchedule endSchedule = new BDateSchedule();
      endSchedule.setYear(calend.get(Calendar.YEAR));
      endSchedule.setMonth(calend.get(Calendar.MONTH));
      endSchedule.setDay(calend.get(Calendar.DAY_OF_MONTH));
      BDateRangeSchedule rangeSchedule = new BDateRangeSchedule();
      rangeSchedule.setStart(startSchedule);
      rangeSchedule.setEnd(endSchedule);
      return rangeSchedule;
    }

    // else the same start/end day as the range
    else if (
        ConverterUtils.isSameDay(startDate, rangeStart)
            && schedule.getInterval() <= 1
            && (ConverterUtils.isSameDay(endDate, rangeEnd)
                || schedule.getUntil().equals(BAbsTime.END_OF_TIME))
    ) {
      return startSchedule;
    }


    return schedule;
  }

  private static boolean isFixedDate(final BDateSchedule dateSchedule) {
    int year = dateSchedule.getYear();
    return year != -1
        && dateSchedule.getMonthSchedule().getSet().getOrdinals().length == 1 // Note: starts with 0
        && dateSchedule.getDaySchedule().getSet().getOrdinals().length == 1;
  }

  private static boolean isWildcard(final BCustomSchedule customSchedule) {
    int year = customSchedule.getYear().getYear();
    return year == -1
        && customSchedule.getMonths().getSet().getOrdinals().length == 0
        && customSchedule.getDaysOfMonth().getSet().getOrdinals().length == 0
        && customSchedule.getWeekdays().getSet().getOrdinals().length == 0
        && customSchedule.getWeeksOfMonth().getSet().getOrdinals().length == 0;
  }

  public void setRange(BDateRangeSchedule rangeSchedule) {
    rangeStart = extractDateFrom(rangeSchedule.getStart(), ScheduleVEvent.NO_DATE);
    rangeEnd = extractDateFrom(rangeSchedule.getEnd(), ScheduleVEvent.NO_END_DATE);
  }

  private Date extractDateFrom(BDateSchedule dateSchedule, Date defaultDate) {
    if (dateSchedule == null) {
      return defaultDate;
    } else if (dateSchedule.getYear() == -1
        || dateSchedule.getAlwaysEffective()
    ) {
      return defaultDate;
    } else {
      int year = dateSchedule.getYear();
      int month = dateSchedule.getMonth();
      int day = dateSchedule.getDay();
      final Calendar cal = Calendar.getInstance();
      cal.set(year, month, day, 0, 0, 0);
      cal.set(Calendar.MILLISECOND, 0);
      return new Date(cal.getTimeInMillis());
    }
  }

  private BAbsTime extractAbsTimeFrom(Date date) {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return BAbsTime.make(
        cal.get(Calendar.YEAR),
        BMonth.make(cal.get(Calendar.MONTH)),
        cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.MINUTE),
        cal.get(Calendar.SECOND),
        cal.get(Calendar.MILLISECOND)
    );
  }
  private Date rangeStart;
  private Date rangeEnd;

  static final Logger log = Logger.getLogger("cloudLink.channel.schedule");
}
