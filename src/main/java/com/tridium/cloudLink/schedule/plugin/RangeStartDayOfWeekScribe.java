/*
 * Maps the X-TRIDIUM-NIAGARA-RANGE-START-DAY-OF-WEEK property name to RangeStartDayOfWeek and
 * builds one from each text value through its string constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class RangeStartDayOfWeekScribe
  extends IntervalPropertyScribe<RangeStartDayOfWeek>
{
  public RangeStartDayOfWeekScribe()
  {
    super(RangeStartDayOfWeek.class, "X-TRIDIUM-NIAGARA-RANGE-START-DAY-OF-WEEK");
  }

  @Override
  protected RangeStartDayOfWeek newInstance(String s, ICalVersion iCalVersion)
  {
    return new RangeStartDayOfWeek(s);
  }
}
