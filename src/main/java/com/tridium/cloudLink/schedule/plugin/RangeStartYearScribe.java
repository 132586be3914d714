/*
 * Maps the X-TRIDIUM-NIAGARA-RANGE-START-YEAR property name to RangeStartYear and builds one from
 * each text value through its string constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class RangeStartYearScribe
  extends IntervalPropertyScribe<RangeStartYear>
{
  public RangeStartYearScribe()
  {
    super(RangeStartYear.class, "X-TRIDIUM-NIAGARA-RANGE-START-YEAR");
  }

  @Override
  protected RangeStartYear newInstance(String s, ICalVersion iCalVersion)
  {
    return new RangeStartYear(s);
  }
}
