/*
 * Text property whose validation only checks for a colon. A value such as "a:b" passes, while "ab"
 * adds an "Invalid Niagara Class" warning rather than throwing.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.ValidationWarning;
import biweekly.component.ICalComponent;
import biweekly.property.TextProperty;

import java.util.List;

public class NiagaraClass
  extends TextProperty
{
  /**
   * copy() uses this to duplicate the property through the TextProperty copy constructor.
   */
  public NiagaraClass(NiagaraClass toCopy)
  {
    super(toCopy);
  }

  public NiagaraClass(String planType)
  {
    super(planType);
  }

  @Override
  public NiagaraClass copy()
  {
    return new NiagaraClass(this);
  }

  @Override
  protected void validate(List<ICalComponent> list, ICalVersion iCalVersion, List<ValidationWarning> warnings)
  {
    int idx = value.indexOf(':');
    if (idx < 0)
    {
      warnings.add(new ValidationWarning("Invalid Niagara Class: " + value));
    }
  }

}
