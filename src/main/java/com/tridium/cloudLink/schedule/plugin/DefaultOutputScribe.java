/*
 * Maps DefaultOutput to its iCalendar property and adds one check on top of the shared
 * dynamic-type parsing: an optional NULL-STATUS parameter must read true or false.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalDataType;
import biweekly.ICalVersion;
import biweekly.io.CannotParseException;
import biweekly.io.ParseContext;
import biweekly.parameter.ICalParameters;

import javax.baja.sys.BValue;

/**
 * Scribe for writing a DefaultOutput iCalendar property.
 */
public class DefaultOutputScribe extends DynamicTypePropertyScribe<DefaultOutput>
{
  public DefaultOutputScribe()
  {
    super(DefaultOutput.class, "X-TRIDIUM-NIAGARA-DEFAULT-OUTPUT");
  }

  @Override
  protected DefaultOutput newInstance(BValue bvalue, ICalVersion version)
  {
    return new DefaultOutput(bvalue);
  }

  @Override
  protected DefaultOutput _parseText(String value, ICalDataType dataType, ICalParameters parameters, ParseContext context)
  {
    // The NULL-STATUS parameter is optional, but if present it must be true or false.
    final String defaultOutputStatus = parameters.first("NULL-STATUS");

    // An absent parameter is accepted.
    if (defaultOutputStatus != null)
    {
      // The comparison is case-sensitive, so TRUE or False fail here even though boolean property
      // values accept them.
      if (!("true".equals(defaultOutputStatus)) && !("false".equals(defaultOutputStatus)))
      {
        throw new CannotParseException("Boolean value expected for NULL-STATUS but found: " + defaultOutputStatus);
      }
    }

    // Conversion of the value itself, chosen by data type and TYPESPEC, is left to
    // DynamicTypePropertyScribe.
    return super._parseText(value, dataType, parameters, context);
  }
}
