/*
 * Folds a week-and-day schedule's child schedules into a single calendar event. Each child goes
 * through the master converter into its own scratch calendar. Only the aspects of the resulting
 * events are copied onto the combined event: their experimental properties, month, day of week and
 * week of month. The combined event then gets a summary and description and is appended to the
 * caller's calendar.
 */
package com.tridium.cloudLink.schedule.converter;

import biweekly.property.RawProperty;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.sys.BasicContext;

public class WeekAndDayScheduleConverter
    extends DefaultScheduleConverter
{
  public WeekAndDayScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BWeekAndDaySchedule;
  }
  
  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    if(!canConvert(schedule))
      throw new IllegalArgumentException("WeekAndDayScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    
    super.convert(schedule, ical);

    ScheduleVEvent weekAndDayEvent = new ScheduleVEvent();
    ConverterUtils.assignUid(schedule, weekAndDayEvent);

    // For all children convert and copy aspects to the combined event
    BAbstractSchedule[] kids = schedule.getChildren(BAbstractSchedule.class);
    for (int i = 0; i < kids.length; i++)
    {
      ScheduleVCalendar ci = master.convert(kids[i], new ScheduleVCalendar());
      for (ScheduleVEvent e : ci.getScheduleEvents())
      {
        // Aspects
        for (RawProperty prop : e.getExperimentalProperties())
          weekAndDayEvent.addExperimentalProperty(prop.getName(), prop.getValue());

        // A later child's non-null aspect replaces an earlier one, so if two children both give a
        // day of week, the last one wins. A null leaves the earlier value in place.
        if (e.getMonth() != null)
          weekAndDayEvent.setMonth(e.getMonth());
        if (e.getDayOfWeek() != null)
          weekAndDayEvent.setDayOfWeek(e.getDayOfWeek());
        if (e.getWeekOfMonth() != null)
          weekAndDayEvent.setWeekOfMonth(e.getWeekOfMonth());
      }
    }
    
    weekAndDayEvent.setSummary(schedule.getDisplayName(new BasicContext()));
    weekAndDayEvent.setDescription(schedule.getClass().getSimpleName());

    ical.addEvent(weekAndDayEvent);
    return ical;
  }
}
