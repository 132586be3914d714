/*
 * Text property holding a calendar name, created by its scribe and duplicated through the copy
 * constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.property.TextProperty;

/**
 * iCalandar property CalName.
 */
public class CalName extends TextProperty
{

  public CalName(String calName)
  {
    super(calName);
  }

  public CalName(CalName prop)
  {
    super(prop);
  }

  @Override
  public CalName copy()
  {
    return new CalName(this);
  }

}
