/*
 * Converts a BMonthSchedule into one iCal event: the parent converters set the calendar-level
 * properties, then an event carrying the schedule's selected month ordinals, display name and
 * class name is appended.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.Month;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BMonthSchedule;

public class MonthScheduleConverter
  extends EnumSetScheduleConverter
{
  ///////////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////////

  public MonthScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // IScheduleConverter
  ///////////////////////////////////////////////////////////////////////////////

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BMonthSchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {

    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("MonthScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    }

    // Goes through EnumSetScheduleConverter, which throws IllegalArgumentException for a null ical
    // and, through the overridden canConvert, re-checks for BMonthSchedule before
    // DefaultScheduleConverter writes the product id, name, scale, method and type spec.
    super.convert(schedule, ical);

    BMonthSchedule ms = (BMonthSchedule)schedule;
    ScheduleVEvent event = new ScheduleVEvent();

    ConverterUtils.assignUid(ms, event);

    event.setMonth(new Month(ms.getSet().getOrdinals()));
    event.setSummary(schedule.getDisplayName(null));
    // The description is the runtime class's simple name, so a plain BMonthSchedule yields
    // "BMonthSchedule".
    event.setDescription(schedule.getClass().getSimpleName());

    ical.addEvent(event);

    return ical;
  }
}
