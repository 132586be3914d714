package com.tridium.cloudLink.schedule.reverter;

import biweekly.ICalendar;

import javax.baja.schedule.BAbstractSchedule;

/**
 * Converts a parsed iCalendar of type T into a Baja schedule.
 */
public interface ICalendarReverter<T extends ICalendar> {

  /**
   * Reverts iCalendar to Baja Time Schedule
   *
   * @param ical object derived from ICalendar
   * @return BAbstractSchedule
   */
  BAbstractSchedule revert(T ical);

  /**
   * Reverter behavior flag
   *
   * @return strict/non-strict
   */
  boolean isStrict();
}
