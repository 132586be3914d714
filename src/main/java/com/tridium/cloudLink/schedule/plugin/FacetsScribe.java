/*
 * Maps Facets to its iCalendar name through the library's text handling, while Facets itself
 * decodes the string during validation.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.io.scribe.property.TextPropertyScribe;

public class FacetsScribe extends TextPropertyScribe<Facets>
{

  public FacetsScribe()
  {
    super(Facets.class, "X-TRIDIUM-NIAGARA-FACETS");
  }

  @Override
  protected Facets newInstance(String value, ICalVersion version)
  {
    return new Facets(value);
  }
}
