/*
 * Converts a BEnumSchedule by checking its type and then delegating all work to
 * WeeklyScheduleConverter, returning the caller's calendar.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BEnumSchedule;

/**
 * Converter for BEnumSchedule: schedules with enum values
 */
public class EnumScheduleConverter
  extends WeeklyScheduleConverter
{
  // ============================================================================
  // Constructor
  // ============================================================================

  public EnumScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  // ============================================================================
  // IScheduleConverter
  // ============================================================================

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    // ScheduleConverter lists BEnumSchedule before BWeeklySchedule and uses the first type the
    // schedule is an instance of.
    return schedule instanceof BEnumSchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    // Rejects any other schedule type with an IllegalArgumentException naming its class, before
    // super.convert can touch ical.
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("EnumScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    }

    super.convert(schedule, ical);
    return ical;
  }
}
