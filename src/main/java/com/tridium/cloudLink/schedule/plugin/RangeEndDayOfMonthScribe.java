/*
 * Maps the X-TRIDIUM-NIAGARA-RANGE-END-DAY property name to RangeEndDayOfMonth and builds one from
 * each text value through its string constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class RangeEndDayOfMonthScribe
  extends IntervalPropertyScribe<RangeEndDayOfMonth>
{
  public RangeEndDayOfMonthScribe()
  {
    super(RangeEndDayOfMonth.class, "X-TRIDIUM-NIAGARA-RANGE-END-DAY");
  }

  @Override
  protected RangeEndDayOfMonth newInstance(String s, ICalVersion iCalVersion)
  {
    return new RangeEndDayOfMonth(s);
  }
}
