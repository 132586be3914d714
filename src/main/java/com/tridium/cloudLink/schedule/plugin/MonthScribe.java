/*
 * Maps the X-TRIDIUM-NIAGARA-MONTH property name to Month and builds a Month from each text value.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class MonthScribe extends IntervalPropertyScribe<Month>
{
  public MonthScribe()
  {
    super(Month.class, "X-TRIDIUM-NIAGARA-MONTH");
  }

  @Override
  protected Month newInstance(String s, ICalVersion iCalVersion)
  {
    return new Month(s);
  }
}
