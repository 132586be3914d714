/*
 * Binds CleanupExpiredEvents to its iCalendar name, while BooleanPropertyScribe does the reading
 * and writing.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

/**
 * Scribe for iCalendar property CleanupExpiredEvents.
 */
public class CleanupExpiredEventsScribe extends BooleanPropertyScribe<CleanupExpiredEvents>
{
  /**
   * Constructor.
   */
  public CleanupExpiredEventsScribe()
  {
    super(CleanupExpiredEvents.class, "X-TRIDIUM-NIAGARA-CLEANUP-EXPIRED-EVENTS");
  }

  @Override
  protected CleanupExpiredEvents newInstance(String value, ICalVersion version)
  {
    // Boolean.valueOf ignores case, so TRUE becomes true.
    return new CleanupExpiredEvents(Boolean.valueOf(value));
  }

}
