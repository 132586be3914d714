/*
 * Converts a boolean schedule by checking its type and then leaving all of the work to the
 * weekly-schedule parent, which fills the supplied calendar in place. The same calendar object is
 * returned, so callers can chain on it.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;

/**
 * BooleanScheduleConverter
 *
 */
public class BooleanScheduleConverter extends WeeklyScheduleConverter
{
  /**
   * Ctor
   *
   * @param masterConverter A reference to the master convertor to enable full schedule
   * export.
   */
  public BooleanScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }


  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BBooleanSchedule;
  }


  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical) throws IOException
  {
    // A schedule of any other type is rejected here rather than run through the weekly logic.
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("BooleanScheduleConverter invoked on schedule of type " +
          schedule.getClass().getName());
    }

    super.convert(schedule, ical);

    return ical;
  }
}
