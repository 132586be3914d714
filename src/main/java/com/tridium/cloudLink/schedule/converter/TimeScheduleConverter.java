/*
 * Turns a time-of-day schedule into one daily-repeating calendar event whose start and finish hold
 * the schedule's times as floating local values. The base conversion runs on the shared calendar
 * first. This class then builds the event, adds the always-effective flag and any effective value,
 * and appends the event to the same calendar it returns.
 */
package com.tridium.cloudLink.schedule.converter;

import biweekly.property.RecurrenceRule;
import biweekly.util.Frequency;
import biweekly.util.Recurrence;

import com.tridium.cloudLink.schedule.plugin.AlwaysEffective;
import com.tridium.cloudLink.schedule.plugin.EffectiveValue;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;
import java.util.Date;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.sys.BTime;
import javax.baja.sys.BasicContext;

public class TimeScheduleConverter
    extends DefaultScheduleConverter
{
  public TimeScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BTimeSchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    // Rejects any schedule that is not a time schedule, so the cast below cannot fail.
    if(!canConvert(schedule))
      throw new IllegalArgumentException("TimeScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    
    super.convert(schedule, ical);
    
    BTimeSchedule timeSchedule = (BTimeSchedule)schedule;
    ScheduleVEvent event = new ScheduleVEvent();
    ConverterUtils.assignUid(timeSchedule, event);
    String scheduleName = schedule.getDisplayName(new BasicContext());

    ical.getTimezoneInfo().setGlobalFloatingTime(true);

    event.setDateStart(ConverterUtils.localDate(timeSchedule.getStart()), true);
    
    // A finish of midnight would map to the start of the same day, before any start time. Adding
    // one day moves it to the next midnight, so a 22:00 start ends two hours later instead of 22
    // hours earlier.
    Date localEnd = ConverterUtils.localDate(timeSchedule.getFinish());
    //The finish start at midnight of the current day instead of midnight of the next day.
    if(timeSchedule.getFinish().equals(BTime.DEFAULT))
      localEnd.setTime(localEnd.getTime()+86400000L); //add 86400000 milliseconds (1 day) to move the finish time forward
    event.setDateEnd(localEnd, true);

    event.setAlwaysEffective(new AlwaysEffective(schedule.getAlwaysEffective()));

    if (timeSchedule.getEffectiveValue() != null)  // WeekSchedules can have a null EffectiveValue.
      event.setEffectiveValue(new EffectiveValue(timeSchedule.getEffectiveValue().getValueValue()));
    
    // A bare daily rule with no count or end, so the start-to-finish span repeats every day.
    event.setRecurrenceRule(new RecurrenceRule(new Recurrence.Builder(Frequency.DAILY).build()));
    
    event.setSummary(scheduleName);

    ical.addEvent(event);
    
    return ical;
  }
}
