/*
 * Maps the X-TRIDIUM-NIAGARA-RANGE-END-MONTH property name to RangeEndMonth and builds one from
 * each text value through its string constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class RangeEndMonthScribe
  extends IntervalPropertyScribe<RangeEndMonth>
{

  public RangeEndMonthScribe()
  {
    super(RangeEndMonth.class, "X-TRIDIUM-NIAGARA-RANGE-END-MONTH");
  }

  @Override
  protected RangeEndMonth newInstance(String s, ICalVersion iCalVersion)
  {
    return new RangeEndMonth(s);
  }
}
