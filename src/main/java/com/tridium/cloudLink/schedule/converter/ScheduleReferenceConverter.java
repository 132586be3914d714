package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BScheduleReference;

/*
 * Converts a schedule reference by converting the schedule it refers to
 */
public class ScheduleReferenceConverter extends DefaultScheduleConverter
{
  // ============================================================================
  // Constructor
  // ============================================================================

  public ScheduleReferenceConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  // ============================================================================
  // IScheduleConverter
  // ============================================================================

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BScheduleReference;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("ScheduleReferenceConverter invoked on schedule of type " + schedule.getClass().getName());
    }

    // Writes the reference's own calendar-level properties first. A nested conversion that sets
    // them again leaves the referred schedule's values.
    super.convert(schedule, ical);


    // The referred schedule's events go into this same calendar. If getSchedule gives null, no
    // table entry matches, and the default converter throws IllegalArgumentException.
    BScheduleReference scheduleReference = (BScheduleReference)schedule;

    // schedule interface for the schedule referred to by this schedule's reference
    BAbstractSchedule calendarSchedule = scheduleReference.getSchedule();

    // convert the referred schedule into the same calendar
    master.convert(calendarSchedule, ical);

    return ical;
  }
}
