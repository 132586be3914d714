/*
 * Reads and writes Union under X-TRIDIUM-NIAGARA-UNION.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

public class UnionScribe extends BooleanPropertyScribe<Union>
{

  public UnionScribe()
  {
    super( Union.class, "X-TRIDIUM-NIAGARA-UNION" );
  }

  @Override
  protected Union newInstance(String value, ICalVersion iCalVersion)
  {
    // Boolean.valueOf is true only for "true" in any letter case; "yes", "1" or null all give
    // false.
    return new Union( Boolean.valueOf( value ) );
  }
}
