package com.tridium.cloudLink.schedule.plugin;

import javax.baja.sys.BValue;

/**
 * Property representing a default output from a Schedule.
 */
public class DefaultOutput  extends DynamicTypeProperty
{
  /**
   * Instance from the bvalue of the property.
   */
  public DefaultOutput(BValue value)
  {
    // DynamicTypeProperty derives the data type, text and parameters from the type of the BValue.
    super("X-TRIDIUM-NIAGARA-DEFAULT-OUTPUT", value);
  }

  public DefaultOutput(DefaultOutput prop)
  {
    super(prop);
  }

  /**
   * Create a copy
   */
  @Override
  public DefaultOutput copy()
  {
    return new DefaultOutput(this);
  }
}
