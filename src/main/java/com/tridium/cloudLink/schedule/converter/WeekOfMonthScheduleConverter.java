/*
 * Converts a week-of-month schedule into one calendar event that carries the selected week
 * ordinals, after the base conversion has run on the shared calendar.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.plugin.WeekOfMonth;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BWeekOfMonthSchedule;

public class WeekOfMonthScheduleConverter
    extends DefaultScheduleConverter
{
  public WeekOfMonthScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BWeekOfMonthSchedule;
  }
  
  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    if(!canConvert(schedule))
      throw new IllegalArgumentException("WeekOfMonthScheduleConverter invoked on schedule of type " + schedule.getClass().getName());

    super.convert(schedule, ical);

    // Times in this calendar are marked floating, so they are read as local values with no time
    // zone attached.
    ical.getTimezoneInfo().setGlobalFloatingTime(true);

    BWeekOfMonthSchedule woms = (BWeekOfMonthSchedule)schedule;
    ScheduleVEvent event = new ScheduleVEvent();
    ConverterUtils.assignUid(woms, event);

    event.setSummary(schedule.getDisplayName(null));
    event.setDescription(schedule.getClass().getSimpleName());
    // The ordinals of the schedule's enum set become the event's week-of-month value as they
    // stand, with no remapping here.
    event.setWeekOfMonth(new WeekOfMonth(woms.getSet().getOrdinals()));
    ical.addEvent(event);
    return ical;
  }
}
