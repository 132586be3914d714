/*
 * Maps the X-TRIDIUM-NIAGARA-RANGE-START-DAY property name to RangeStartDayOfMonth and builds one
 * from each text value through its string constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class RangeStartDayOfMonthScribe
  extends IntervalPropertyScribe<RangeStartDayOfMonth>
{
  public RangeStartDayOfMonthScribe()
  {
    super(RangeStartDayOfMonth.class, "X-TRIDIUM-NIAGARA-RANGE-START-DAY");
  }

  @Override
  protected RangeStartDayOfMonth newInstance(String s, ICalVersion iCalVersion)
  {
    return new RangeStartDayOfMonth(s);
  }
}
