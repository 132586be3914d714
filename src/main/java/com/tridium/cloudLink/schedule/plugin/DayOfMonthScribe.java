/*
 * Binds DayOfMonth to its iCalendar name. IntervalPropertyScribe checks that each comma-separated
 * piece is an integer, and range limits are left to validation.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

/**
 * Scribe for iCalendar property DayOfMonth.
 */
public class DayOfMonthScribe extends IntervalPropertyScribe<DayOfMonth>
{
  /**
   * Constructor.
   */
  public DayOfMonthScribe()
  {
    super(DayOfMonth.class, "X-TRIDIUM-NIAGARA-DAY");
  }

  @Override
  protected DayOfMonth newInstance(String values, ICalVersion version)
  {

    return new DayOfMonth(values);
  }
}
