/*
 * Maps the X-WR-CALNAME iCalendar property to CalName, using the library's text scribe and
 * wrapping each parsed string.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.io.scribe.property.TextPropertyScribe;

public class CalNameScribe extends TextPropertyScribe<CalName>
{

  public CalNameScribe()
  {
    super(CalName.class, "X-WR-CALNAME");
  }

  @Override
  protected CalName newInstance(String value, ICalVersion version)
  {
    return new CalName(value);
  }
}
