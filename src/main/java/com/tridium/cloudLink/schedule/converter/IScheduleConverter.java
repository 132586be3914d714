package com.tridium.cloudLink.schedule.converter;

import biweekly.ICalendar;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;

/**
 * An interface for converters capable of converting a schedule to an iCal calendar.
 *
 */
public interface IScheduleConverter<T extends ICalendar>
{
  /**
   * If true, this converter knows how to convert the given schedule.  This
   * can be used when converting a schedule to pick the appropriate implementation
   * of this class.
   *
   * @param schedule The schedule
   * @return if this interface can convert the schedule
   */
  boolean canConvert(BAbstractSchedule schedule);

  /**
   * Writes into the given calendar and returns it. A shared calendar lets several conversions add
   * to one result.
   */
  T convert(BAbstractSchedule schedule, T ical)
    throws IOException;
}
