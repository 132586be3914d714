package com.tridium.cloudLink.schedule.plugin;

import javax.baja.sys.BValue;

/**
 * Property representing the current effective value of a schedule.
 */
public class EffectiveValue extends DynamicTypeProperty
{
  /**
   * Instance from the bvalue of the property.
   */
  public EffectiveValue(BValue value)
  {
    // DynamicTypeProperty derives the data type, text and parameters from the type of the BValue.
    super("X-TRIDIUM-NIAGARA-EFFECTIVE-VALUE", value);
  }

  /**
   * Copy constructor.
   *
   * @param prop The property to copy from.
   */
  public EffectiveValue(EffectiveValue prop)
  {
    super(prop);
  }

  /**
   * Create a copy
   */
  @Override
  public EffectiveValue copy()
  {
    return new EffectiveValue(this);
  }
}
