/*
 * Ties NiagaraClass to the X-TRIDIUM-NIAGARA-CLASS name, so a reader or writer with this scribe
 * registered handles it as plain text.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.io.scribe.property.TextPropertyScribe;

public class NiagaraClassScribe extends TextPropertyScribe<NiagaraClass>
{
  public NiagaraClassScribe()
  {
    super(NiagaraClass.class, "X-TRIDIUM-NIAGARA-CLASS");
  }

  @Override
  protected NiagaraClass newInstance(String s, ICalVersion iCalVersion)
  {
    return new NiagaraClass(s);
  }
}
