/*
 * Fills in only the calendar-level properties for an enum-set schedule and adds no events;
 * DayOfMonthScheduleConverter and MonthScheduleConverter reach it through super.convert before
 * adding their own event.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BEnumSetSchedule;

public class EnumSetScheduleConverter
  extends DefaultScheduleConverter
{
  // ============================================================================
  // Constructor
  // ============================================================================

  public EnumSetScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  // ============================================================================
  // IScheduleConverter
  // ============================================================================

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BEnumSetSchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    // canConvert is called virtually, so when a subclass reaches this through super.convert, the
    // subclass's narrower type test applies; a null ical is rejected here before
    // DefaultScheduleConverter runs.
    if(!canConvert(schedule) || ical == null)
    {
      throw new IllegalArgumentException("EnumSetScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    }
    super.convert(schedule, ical);
    return ical;
  }
}
