/*
 * Ties the Parent text property to the X-TRIDIUM-NIAGARA-PARENT name; newInstance wraps each
 * parsed text value in a new Parent.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.io.scribe.property.TextPropertyScribe;

public class ParentScribe extends TextPropertyScribe<Parent>
{
  public ParentScribe()
  {
    super(Parent.class, "X-TRIDIUM-NIAGARA-PARENT");
  }

  @Override
  protected Parent newInstance(String s, ICalVersion iCalVersion)
  {
    return new Parent(s);
  }
}
