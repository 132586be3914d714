package com.tridium.cloudLink.schedule.plugin;

import biweekly.property.ValuedProperty;

/**
 * Valued property (taking a Boolean) in Schedule.
 */
public class BooleanProperty extends ValuedProperty<Boolean>
{
  /**
   * Protected, so only subclasses create a property from a raw Boolean.
   */
  protected BooleanProperty(Boolean enabled)
  {
    super(enabled);
  }

  public BooleanProperty(ValuedProperty<Boolean> prop)
  {
    super(prop);
  }
}
