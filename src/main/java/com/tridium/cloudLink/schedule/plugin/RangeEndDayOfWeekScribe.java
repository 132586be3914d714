/*
 * Maps the X-TRIDIUM-NIAGARA-RANGE-END-DAY-OF-WEEK property name to RangeEndDayOfWeek and builds
 * one from each text value through its string constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class RangeEndDayOfWeekScribe
  extends IntervalPropertyScribe<RangeEndDayOfWeek>
{
  public RangeEndDayOfWeekScribe()
  {
    super(RangeEndDayOfWeek.class, "X-TRIDIUM-NIAGARA-RANGE-END-DAY-OF-WEEK");
  }

  @Override
  protected RangeEndDayOfWeek newInstance(String s, ICalVersion iCalVersion)
  {
    return new RangeEndDayOfWeek(s);
  }
}
