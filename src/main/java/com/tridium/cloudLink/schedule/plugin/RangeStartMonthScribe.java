/*
 * Maps the X-TRIDIUM-NIAGARA-RANGE-START-MONTH property name to RangeStartMonth and builds one
 * from each text value through its string constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class RangeStartMonthScribe
  extends IntervalPropertyScribe<RangeStartMonth>
{

  public RangeStartMonthScribe()
  {
    super(RangeStartMonth.class, "X-TRIDIUM-NIAGARA-RANGE-START-MONTH");
  }

  @Override
  protected RangeStartMonth newInstance(String s, ICalVersion iCalVersion)
  {
    return new RangeStartMonth(s);
  }
}
