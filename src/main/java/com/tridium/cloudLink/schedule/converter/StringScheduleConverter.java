/*
 * Converts a BStringSchedule: after a type check, WeeklyScheduleConverter does the conversion, and
 * the same calendar object passed in is returned.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BStringSchedule;

/**
 * Converter for BStringSchedule: schedules with string values
 */
public class StringScheduleConverter
  extends WeeklyScheduleConverter
{
  // ============================================================================
  // Constructor
  // ============================================================================

  public StringScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  // ============================================================================
  // IScheduleConverter
  // ============================================================================

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BStringSchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    // Any other schedule type throws IllegalArgumentException carrying its class name, and nothing
    // has been written to ical yet.
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("StringScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    }

    super.convert(schedule, ical);
    // Returns the caller's ical rather than super.convert's result, so the caller keeps working on
    // one calendar.
    return ical;
  }
}
