/*
 * Converts a date-range schedule by converting its start and end date schedules separately through
 * the master converter. Their events are appended to the supplied calendar, start events first and
 * then end events. The daily converter relies on this order when it reads the first event as the
 * range start and the second as the range end. Each copied summary gets a "Range " prefix.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;

/**
 * DateRangeScheduleConverter
 *
 *
 */
public class DateRangeScheduleConverter extends DefaultScheduleConverter
{
  /**
   * Ctor
   *
   * @param masterConverter A reference to the master convertor to enable full schedule
   * export.
   */
  public DateRangeScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }


  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BDateRangeSchedule;
  }


  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical) throws IOException
  {
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("DateRangeScheduleConverter invoked on schedule of type " +
        schedule.getClass().getName());
    }

    super.convert(schedule, ical);

    final BDateRangeSchedule range = (BDateRangeSchedule)schedule;
    final BDateSchedule start = range.getStart();
    final BDateSchedule end = range.getEnd();

    // Each end is converted into its own fresh calendar, so only its events, and not its calendar
    // properties, reach the result.
    final ScheduleVCalendar calStart = master.convert(start, new ScheduleVCalendar());
    final ScheduleVCalendar calEnd = master.convert(end, new ScheduleVCalendar());

    for(ScheduleVEvent e : calStart.getScheduleEvents())
    {
      e.setSummary("Range " + e.getSummary().getValue());
      ical.addEvent(e);
    }

    for(ScheduleVEvent e : calEnd.getScheduleEvents())
    {
      e.setSummary("Range " + e.getSummary().getValue());
      ical.addEvent(e);
    }
    return ical;
  }
}
