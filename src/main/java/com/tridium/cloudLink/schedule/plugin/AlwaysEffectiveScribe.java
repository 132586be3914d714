package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

/**
 * Scribe for iCalendar property AlwaysEffective.
 */
public class AlwaysEffectiveScribe extends BooleanPropertyScribe<AlwaysEffective>
{
  /**
   * Constructor.
   */
  public AlwaysEffectiveScribe()
  {
    super(AlwaysEffective.class, "X-TRIDIUM-NIAGARA-ALWAYS-EFFECTIVE");
  }

  /**
   * Create a instance of the property.
   */
  @Override
  protected AlwaysEffective newInstance(String value, ICalVersion version)
  {
    // Only reached after _parseText accepted true or false in any letter case, so "TRUE" gives
    // true.
    return new AlwaysEffective(Boolean.valueOf(value));
  }
}
