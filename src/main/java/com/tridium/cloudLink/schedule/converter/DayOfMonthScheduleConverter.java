/*
 * Converts a BDayOfMonthSchedule into an iCal calendar: after EnumSetScheduleConverter and
 * DefaultScheduleConverter fill in the calendar-level properties, it adds exactly one event
 * carrying the schedule's selected day-of-month ordinals, its display name and its class name.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.DayOfMonth;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDayOfMonthSchedule;

public class DayOfMonthScheduleConverter
    extends EnumSetScheduleConverter
{

  ///////////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////////

  public DayOfMonthScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // IScheduleConverter
  ///////////////////////////////////////////////////////////////////////////////

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BDayOfMonthSchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {

    // The type check runs before anything is written to ical; because canConvert is overridden,
    // the parent converters' own checks also test for BDayOfMonthSchedule when reached through
    // super.convert.
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("DayOfMonthScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    }

    // Throws IllegalArgumentException for a null ical, and otherwise writes the calendar-level
    // properties before the event is added.
    super.convert(schedule, ical);

    BDayOfMonthSchedule dom = (BDayOfMonthSchedule)schedule;
    ScheduleVEvent event = new ScheduleVEvent();

    ConverterUtils.assignUid(dom, event);

    event.setDayOfMonth(new DayOfMonth(dom.getSet().getOrdinals()));
    event.setSummary(schedule.getDisplayName(null));
    event.setDescription(schedule.getClass().getSimpleName());

    ical.addEvent(event);

    return ical;
  }

}
