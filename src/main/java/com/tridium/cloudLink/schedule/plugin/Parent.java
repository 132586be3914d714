/*
 * Plain text property with no validation of its own; copy() duplicates it through the copy
 * constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.property.TextProperty;

public class Parent
  extends TextProperty
{
  public Parent(Parent toCopy)
  {
    super(toCopy);
  }

  public Parent(String planType)
  {
    super(planType);
  }

  @Override
  public Parent copy()
  {
    return new Parent(this);
  }

}
