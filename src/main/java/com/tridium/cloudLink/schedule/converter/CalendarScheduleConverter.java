/*
 * Converts a calendar schedule in two steps. First the control-schedule parent fills the supplied
 * calendar with schedule-level properties. Then each entry schedule is converted through the
 * master converter into its own fresh calendar, and that calendar's events are copied into the
 * supplied one. Every copied event is renamed with the outer schedule's display name, so the entry
 * names are lost.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.sys.BasicContext;

/**
 * CalendarScheduleConverter - BCalendarScheduleConverter
 *
 */
public class CalendarScheduleConverter extends ControlScheduleConverter
{
  /**
   * Ctor
   *
   * @param masterConverter A reference to the master convertor to enable full schedule
   * export.
   */
  public CalendarScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }


  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BCalendarSchedule;
  }


  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical) throws IOException
  {
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("CalendarScheduleConverter invoked on schedule of type " +
          schedule.getClass().getName());
    }

    super.convert(schedule, ical);

    final BCalendarSchedule calendarSchedule = (BCalendarSchedule)schedule;
    final BAbstractSchedule[] schedules = calendarSchedule.getSchedules();

    for(int i = 0; i < schedules.length; i++)
    {
      // A fresh calendar for each entry keeps the entry's calendar-level properties off the outer
      // calendar; only its events are carried over.
      final ScheduleVCalendar ci = master.convert(schedules[i], new ScheduleVCalendar());

      for(ScheduleVEvent e : ci.getScheduleEvents())
      {
        e.setSummary(schedule.getDisplayName(new BasicContext()));
        ical.addEvent(e);
      }
    }
    return ical;
  }
}
