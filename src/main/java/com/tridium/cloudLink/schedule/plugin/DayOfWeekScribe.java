/*
 * Binds DayOfWeek to its iCalendar name. IntervalPropertyScribe checks that each comma-separated
 * piece is an integer, and range limits are left to validation.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

/**
 * Scribe for iCalendar property DayOfWeek.
 */
public class DayOfWeekScribe extends IntervalPropertyScribe<DayOfWeek>
{
  /**
   * Constructor.
   */
  public DayOfWeekScribe()
  {
    super(DayOfWeek.class, "X-TRIDIUM-NIAGARA-DAY-OF-WEEK");
  }

  @Override
  protected DayOfWeek newInstance(String values, ICalVersion version)
  {
    return new DayOfWeek(values);
  }
}
