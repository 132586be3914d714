/*
 * Builds the calendar for a whole weekly schedule. After the control-schedule base conversion, it
 * stores the schedule's effective value on the calendar. It then asks the master converter for the
 * weekly's week and for each special event, and appends their events. The effective date range is
 * converted the same way, and its first two events supply the calendar's range start and end
 * fields before the range is applied and floating time is set.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.EffectiveValue;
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

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BWeekSchedule;
import javax.baja.schedule.BWeeklySchedule;

public class WeeklyScheduleConverter
    extends ControlScheduleConverter
{
  public WeeklyScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BWeeklySchedule;
  }
  
  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    if(!canConvert(schedule))
      throw new IllegalArgumentException("WeeklyScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    
    super.convert(schedule, ical);
        
    if (schedule.getEffectiveValue() != null)  // WeekSchedules can have a null EffectiveValue.
      ical.setEffectiveValue(new EffectiveValue(schedule.getEffectiveValue().getValueValue()));
   
    BWeeklySchedule weekly = (BWeeklySchedule)schedule;
    
    // Copy events from the WeekSchedule.
    BWeekSchedule week = weekly.getWeek();
    // Events from the week come before those of the special events, so the calendar lists week
    // events first, then special events in child order.
    ScheduleVCalendar weekCal = master.convert(week, new ScheduleVCalendar());
    for (ScheduleVEvent e : weekCal.getScheduleEvents())
      ical.addEvent(e);

    // Copy events from all the SpecialEvents
    BDailySchedule[] specialEvents = weekly.getSpecialEventsChildren();
    for(int i =0; i < specialEvents.length; i++)
    {
      ScheduleVCalendar special = master.convert(specialEvents[i], new ScheduleVCalendar());
      for (ScheduleVEvent e : special.getScheduleEvents())
        ical.addEvent(e);
    }

    // Process Range
    BDateRangeSchedule effectiveRange = weekly.getEffective();
    // ScheduleRange is not an actual schedule but this use of ScheduleVCalendar
    // allows us to reuse convenient ScheduleVEvent fields to carry the range data.
    ScheduleVCalendar rangeCal = master.convert(effectiveRange, new ScheduleVCalendar());
    // The range calendar must hold at least two events: index 0 is the range start and index 1 the
    // range end. With fewer, get throws IndexOutOfBoundsException. Each field is wrapped as it is
    // read, so a missing year or month on an endpoint is passed on as is.
    ScheduleVEvent start = rangeCal.getScheduleEvents().get(0);
    ical.setRangeStartYear(new RangeStartYear(start.getYear()));
    ical.setRangeStartMonth(new RangeStartMonth(start.getMonth()));
    ical.setRangeStartDayOfMonth(new RangeStartDayOfMonth(start.getDayOfMonth()));
    ical.setRangeStartDayOfWeek(new RangeStartDayOfWeek(start.getDayOfWeek()));
    ScheduleVEvent end = rangeCal.getScheduleEvents().get(1);
    ical.setRangeEndYear(new RangeEndYear(end.getYear()));
    ical.setRangeEndMonth(new RangeEndMonth(end.getMonth()));
    ical.setRangeEndDayOfMonth(new RangeEndDayOfMonth(end.getDayOfMonth()));
    ical.setRangeEndDayOfWeek(new RangeEndDayOfWeek(end.getDayOfWeek()));
    ConverterUtils.applyRange(rangeCal, ical);

    // Floating time is set only after all child and range events are merged in, and the journal
    // step runs last so it sees the final event list.
    ical.getTimezoneInfo().setGlobalFloatingTime(true);
    
    ical.addJournalToEmptyCalendar();
    
    return ical;
  }  

}
