/*
 * Maps the X-TRIDIUM-NIAGARA-RANGE-END-YEAR property name to RangeEndYear and builds one from each
 * text value through its string constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class RangeEndYearScribe
  extends IntervalPropertyScribe<RangeEndYear>
{
  public RangeEndYearScribe()
  {
    super(RangeEndYear.class, "X-TRIDIUM-NIAGARA-RANGE-END-YEAR");
  }

  @Override
  protected RangeEndYear newInstance(String s, ICalVersion iCalVersion)
  {
    return new RangeEndYear(s);
  }
}
