/*
 * Converts a daily schedule, which pairs a day of time slots with a schedule of the days it
 * applies to, into recurring events. Both parts are converted through the master converter. Each
 * time-slot event is then copied and given dates, a summary, a recurrence rule, a class tag, a
 * parent name and date fields from the days part before being added. A schedule reference is
 * followed to its calendar schedule, and each entry yields its own copy of every slot event. Other
 * day schedules are anchored at the date taken from their first event.
 */
package com.tridium.cloudLink.schedule.converter;

import biweekly.property.RecurrenceRule;

import com.tridium.cloudLink.schedule.plugin.DayOfMonth;
import com.tridium.cloudLink.schedule.plugin.DayOfWeek;
import com.tridium.cloudLink.schedule.plugin.Month;
import com.tridium.cloudLink.schedule.plugin.NiagaraClass;
import com.tridium.cloudLink.schedule.plugin.Parent;
import com.tridium.cloudLink.schedule.plugin.RangeEndDayOfMonth;
import com.tridium.cloudLink.schedule.plugin.RangeEndDayOfWeek;
import com.tridium.cloudLink.schedule.plugin.RangeEndMonth;
import com.tridium.cloudLink.schedule.plugin.RangeEndYear;
import com.tridium.cloudLink.schedule.plugin.RangeStartDayOfMonth;
import com.tridium.cloudLink.schedule.plugin.RangeStartDayOfWeek;
import com.tridium.cloudLink.schedule.plugin.RangeStartMonth;
import com.tridium.cloudLink.schedule.plugin.RangeStartYear;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.plugin.WeekOfMonth;
import com.tridium.cloudLink.schedule.plugin.Year;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.sys.BasicContext;
import javax.baja.util.BTypeSpec;

/**
 * DailyScheduleConverter
 *
 *
 */
public class DailyScheduleConverter extends DefaultScheduleConverter
{
  /**
   * Ctor
   *
   * @param masterConverter A reference to the master convertor to enable full schedule
   * export.
   */
  public DailyScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }


  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BDailySchedule;
  }


  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical) throws IOException
  {
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("DailyScheduleConverter invoked on schedule of type " +
        schedule.getClass().getName());
    }

    super.convert(schedule, ical);

    final BDailySchedule daily = (BDailySchedule)schedule;
    final BDaySchedule day = daily.getDay();
    final BAbstractSchedule days = daily.getDays();

    // Both parts are converted into fresh calendars so that their calendar-level properties stay
    // out of the result.
    final ScheduleVCalendar daysCal = master.convert(days, new ScheduleVCalendar());
    final ScheduleVCalendar dayCal = master.convert(day, new ScheduleVCalendar());

    final List<ScheduleVEvent> dayEvents = dayCal.getScheduleEvents();

    // A days part with no events covers no date, so nothing is added and the range step at the end
    // is skipped as well.
    if(daysCal.getScheduleEvents().isEmpty())
    {
      // Nothing to do.
      return ical;
    }

    if(ConverterUtils.getScheduleType(days) == ConverterUtils.ScheduleType.REFERENCE)
    {
      // Resolve the reference to a calendar schedule and iterate through each of its entries.
      final BScheduleReference ref = (BScheduleReference)days;
      // The referenced schedule is viewed as a calendar schedule. A null start date is passed for
      // each entry, so the slot times keep their own dates and the summary carries the entry's
      // name.
      final BCalendarSchedule calSched = (BCalendarSchedule)ref.getSchedule().as(BCalendarSchedule.class);
      for(BAbstractSchedule calEntry : calSched.getSchedules())
      {
        final ScheduleVCalendar calEntryCal = master.convert(calEntry, new ScheduleVCalendar());
        for(ScheduleVEvent de : dayEvents)
        {
          // Three calendar entries and two slot events give six events. Each one uses its own
          // entry's converted calendar for the recurrence rule and date fields.
          final ScheduleVEvent dayEvent = getEventWithRecurrence(de, null, daily,
            calEntry, calEntryCal);
          ical.addEvent(dayEvent);
        }
      }
    }
    else
    {
      // Only the first event of the days part supplies the anchor date. If no date can be
      // extracted, the method returns without adding events or applying the range.
      final Optional<Date> rangeStartDate =
        ConverterUtils.extractDate(daysCal.getScheduleEvents().get(0), true);

      if(!rangeStartDate.isPresent())
      {
        return ical;
      }

      for(ScheduleVEvent de : dayEvents)
      {
        final ScheduleVEvent dayEvent = getEventWithRecurrence(de, rangeStartDate.get(), daily,
          days, daysCal);
        ical.addEvent(dayEvent);
      }
    }

    // This runs after all events are added, for both branches. In the reference branch, daysCal is
    // the reference's own converted calendar.
    ConverterUtils.applyRange(daysCal, ical);

    return ical;
  }


  /**
   * Builds one output event from a copy of a slot event, so the input is never changed. With a
   * start date, the slot's start and end are combined with that date and the event is named
   * "<daily> <slot>". With a null date, the slot's times are kept and the days part's name goes
   * between the two. The method then adjusts the end of day and attaches the recurrence rule, the
   * days type spec, the parent name and the date fields. If no rule can be made, it throws an
   * unchecked exception that ends the whole conversion.
   */
  private static ScheduleVEvent getEventWithRecurrence(ScheduleVEvent dayEvent, Date rangeStartDate,
    BAbstractSchedule baseDaily, BAbstractSchedule days, ScheduleVCalendar daysCal) throws IOException
  {
    final String baseDailyName = baseDaily.getDisplayName(new BasicContext());
    final String daysTypeSpec = BTypeSpec.make(days.getType()).encodeToString();

    final ScheduleVEvent e = new ScheduleVEvent(dayEvent);

    if(rangeStartDate != null)
    {
      e.setDateStart(ConverterUtils.combineDates(rangeStartDate, dayEvent.getDateStart().getValue()));
      e.setDateEnd(ConverterUtils.combineDates(rangeStartDate, dayEvent.getDateEnd().getValue()));
      e.setSummary(baseDailyName + ' ' + dayEvent.getSummary().getValue());
    }
    else
    {
      e.setSummary(baseDailyName + ' ' + days.getDisplayName(new BasicContext()) + ' ' + dayEvent.getSummary().getValue());
    }
    ConverterUtils.adjustEndOfDay(e);

    final Optional<RecurrenceRule> optRecurrenceRule = ConverterUtils.makeRecurrenceRule(daysCal, baseDaily.getName(),
      ConverterUtils.getScheduleType(days));
    if(!optRecurrenceRule.isPresent())
    {
      throw new UnsupportedOperationException(String.format("Cannot make recurrence rule for schedule %s [%s] type.",
        baseDaily.getSlotPath(), baseDaily.getClass().getName()));
    }
    final RecurrenceRule recurrenceRule = optRecurrenceRule.get();
    e.setRecurrenceRule(recurrenceRule);

    e.setNiagaraClass(new NiagaraClass(daysTypeSpec));

    e.setParent(new Parent(baseDailyName));

    addRangeProperties(e, daysCal, days);
    return e;
  }


  /**
   * Date, custom and week-and-day schedules must convert to exactly one event; its year, month,
   * day of month and day of week are copied, plus week of month when present. A date range must
   * convert to exactly two events, read as start then end. Any other count is only logged at INFO
   * and adds no fields. Any other days type, such as a reference, gets no date fields.
   */
  private static void addRangeProperties(ScheduleVEvent event, ScheduleVCalendar rangeCal, BAbstractSchedule days)
  {
    final List<ScheduleVEvent> rangeEvents = rangeCal.getScheduleEvents();
    if(days instanceof BDateSchedule || days instanceof BCustomSchedule || days instanceof BWeekAndDaySchedule)
    {
      if(rangeEvents.size() == 1)
      {
        final ScheduleVEvent de = rangeCal.getScheduleEvents().get(0);

        event.setYear(new Year(de.getYear()));
        event.setMonth(new Month(de.getMonth()));
        event.setDayOfMonth(new DayOfMonth(de.getDayOfMonth()));
        event.setDayOfWeek(new DayOfWeek(de.getDayOfWeek()));

        if(de.getWeekOfMonth() != null)
        {
          event.setWeekOfMonth(new WeekOfMonth(de.getWeekOfMonth()));
        }
      }
      else
      {
        log.log(Level.INFO, String.format("Invalid number of events %d for DateSchedule '%s': ", rangeEvents.size(), rangeCal));
      }
    }
    else if(days instanceof BDateRangeSchedule)
    {
      if(rangeEvents.size() == 2)
      {
        final ScheduleVEvent start = rangeCal.getScheduleEvents().get(0);

        event.setRangeStartYear(new RangeStartYear(start.getYear()));
        event.setRangeStartMonth(new RangeStartMonth(start.getMonth()));
        event.setRangeStartDayOfMonth(new RangeStartDayOfMonth(start.getDayOfMonth()));
        event.setRangeStartDayOfWeek(new RangeStartDayOfWeek(start.getDayOfWeek()));

        final ScheduleVEvent end = rangeCal.getScheduleEvents().get(1);

        event.setRangeEndYear(new RangeEndYear(end.getYear()));
        event.setRangeEndMonth(new RangeEndMonth(end.getMonth()));
        event.setRangeEndDayOfMonth(new RangeEndDayOfMonth(end.getDayOfMonth()));
        event.setRangeEndDayOfWeek(new RangeEndDayOfWeek(end.getDayOfWeek()));
      }
      else
      {
        log.log(Level.INFO, String.format("Invalid number of events %d for DateRangeSchedule '%s': ", rangeEvents.size(), rangeCal));
      }
    }
  }


  /**
   * This is a package-visible logger; in this class it is used only for the event-count messages.
   */
  static final Logger log = Logger.getLogger("cloudLink.channel.schedule");
}
