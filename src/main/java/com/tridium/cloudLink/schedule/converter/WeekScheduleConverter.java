/*
 * Expands a week schedule into the events of its daily schedules. Beyond the base conversion and
 * the floating-time flag, it adds nothing of its own.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;
import java.util.List;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BWeekSchedule;

public class WeekScheduleConverter
    extends DefaultScheduleConverter
{
  public WeekScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BWeekSchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    if(!canConvert(schedule))
      throw new IllegalArgumentException("WeekScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    
    super.convert(schedule, ical);

    ical.getTimezoneInfo().setGlobalFloatingTime(true);
    
    BWeekSchedule coreSchedule = (BWeekSchedule)schedule;

    // The master converter turns each daily schedule into a fresh calendar, and its events are
    // appended in the order schedulesInOrder returns, so the output keeps that order. The scratch
    // calendars themselves are dropped.
    BDailySchedule[] kids = coreSchedule.schedulesInOrder(null);
    for(int i = 0; i < kids.length; i++)
    {
      ScheduleVCalendar ci = master.convert(kids[i], new ScheduleVCalendar());
      List<ScheduleVEvent> ei = ci.getScheduleEvents();
      for(ScheduleVEvent e : ei)
        ical.addEvent(e);
    }
    return ical;
  }
}
