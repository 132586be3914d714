/*
 * Binds EffectiveValue to its iCalendar name. DynamicTypePropertyScribe picks the Niagara type
 * from the data type and parameters, and newInstance only wraps the result.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;

import javax.baja.sys.BValue;

/**
 * Scribe for writing an EffectiveValue iCalendar property.
 */
public class EffectiveValueScribe extends DynamicTypePropertyScribe<EffectiveValue>
{
  public EffectiveValueScribe()
  {
    super(EffectiveValue.class, "X-TRIDIUM-NIAGARA-EFFECTIVE-VALUE");
  }

  @Override
  protected EffectiveValue newInstance(BValue bvalue, ICalVersion version)
  {
    return new EffectiveValue(bvalue);
  }
}
