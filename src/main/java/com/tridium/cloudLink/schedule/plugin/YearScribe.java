/*
 * Maps X-TRIDIUM-NIAGARA-YEAR text to Year through the String constructor, which passes the -9999
 * to 9999 bounds.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class YearScribe extends IntervalPropertyScribe<Year>
{

  public YearScribe()
  {
    super( Year.class, "X-TRIDIUM-NIAGARA-YEAR" );
  }

  @Override
  protected Year newInstance(String values, ICalVersion iCalVersion)
  {
    return new Year( values );
  }
}
