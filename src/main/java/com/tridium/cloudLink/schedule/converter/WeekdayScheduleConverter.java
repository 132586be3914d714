/*
 * Converts a weekday schedule into one event whose day-of-week value holds the ordinals of its
 * weekday set. The enum-set base conversion runs first on the shared calendar.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.DayOfWeek;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BWeekdaySchedule;

public class WeekdayScheduleConverter
    extends EnumSetScheduleConverter
{
  public WeekdayScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }
  
  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BWeekdaySchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    if(!canConvert(schedule))
      throw new IllegalArgumentException("WeekdayScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    
    super.convert(schedule, ical);

    BWeekdaySchedule wds = (BWeekdaySchedule)schedule;
    ScheduleVEvent event = new ScheduleVEvent();
    ConverterUtils.assignUid(wds, event);
    // Ordinals pass unchanged into DayOfWeek, so the day numbering is the schedule set's own.
    event.setDayOfWeek(new DayOfWeek(wds.getSet().getOrdinals()));
    event.setSummary(schedule.getDisplayName(null));
    // The class's simple name serves as the description and marks which schedule kind produced the
    // event.
    event.setDescription(schedule.getClass().getSimpleName());
    ical.addEvent(event);
    return ical;
  }
}
