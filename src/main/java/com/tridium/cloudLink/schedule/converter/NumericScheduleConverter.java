/*
 * Converts a BNumericSchedule by validating its type, passing the schedule and calendar on to
 * WeeklyScheduleConverter, then returning the calendar it was given.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BNumericSchedule;

/**
 * Converter for BNumericSchedule: schedules with numerical values
 */
public class NumericScheduleConverter
  extends WeeklyScheduleConverter
{
  // ============================================================================
  // Constructor
  // ============================================================================

  public NumericScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  // ============================================================================
  // IScheduleConverter
  // ============================================================================

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    // ScheduleConverter registers BNumericSchedule before BWeeklySchedule and picks the first
    // registered type the schedule is an instance of.
    return schedule instanceof BNumericSchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    // A non-numeric schedule fails here with IllegalArgumentException before super.convert runs,
    // so ical is left unchanged.
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("NumericScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    }

    super.convert(schedule, ical);
    return ical;
  }
}
