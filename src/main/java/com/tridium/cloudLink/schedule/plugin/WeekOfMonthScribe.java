/*
 * Maps X-TRIDIUM-NIAGARA-WEEK-OF-MONTH to WeekOfMonth.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class WeekOfMonthScribe extends IntervalPropertyScribe<WeekOfMonth>
{

  public WeekOfMonthScribe()
  {
    super( WeekOfMonth.class, "X-TRIDIUM-NIAGARA-WEEK-OF-MONTH" );
  }

  @Override
  protected WeekOfMonth newInstance(String values, ICalVersion iCalVersion)
  {
    // The raw text goes to the String constructor, which passes the 1 to 15 bounds.
    return new WeekOfMonth( values );
  }
}
