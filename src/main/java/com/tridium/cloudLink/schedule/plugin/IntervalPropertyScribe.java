package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalDataType;
import biweekly.ICalVersion;
import biweekly.io.CannotParseException;
import biweekly.io.ParseContext;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.ListPropertyScribe;
import biweekly.parameter.ICalParameters;

import java.util.Arrays;

/**
 * Scribe of an interval iCalendar property.
 */
public abstract class IntervalPropertyScribe<T extends IntervalProperty> extends ListPropertyScribe<T, Integer>
{
  protected IntervalPropertyScribe(Class<T> clazz, String propertyName)
  {
    super(clazz, propertyName);
  }

  @Override
  protected String _writeText(T property, WriteContext context)
  {
    return super._writeText(property, context);
  }


  @Override
  protected T _parseText(String value, ICalDataType dataType, ICalParameters parameters, ParseContext context)
  {
    // Null or empty text yields a property with an empty list.
    if (value == null || value.isEmpty())
    {
      return newInstance("", context.getVersion());
    }
    // Validation of the values.
    try
    {
      // Parses each element only as a check; the unparsed text is what goes to newInstance.
      // Example: "1,x" fails on "x".
      Arrays.stream(value.split(","))
            .forEach(Integer::valueOf);
    }
    catch (NumberFormatException nfe)
    {
      // Reports the number error as the library's parse exception.
      throw new CannotParseException("Illegal numeric value: " + nfe.getMessage());
    }
    return newInstance(value, context.getVersion());
  }


  /**
   * Create a new instance of the property type.
   * @param values Value list to construct the property from.
   * @param version The version of the iCalendar property should be of.
   */
  protected abstract T newInstance(String values, ICalVersion version);


  /**
   * Writes a single value of the list.
   */
  @Override
  protected String writeValue(T property, Integer value, WriteContext context)
  {
    // Elements are written as plain decimal integers.
    return value.toString();
  }

  @Override
  protected Integer readValue(T property, String s, ICalDataType dataType, ICalParameters params, ParseContext context)
  {
    // Parses each element the same way as the check in _parseText.
    return Integer.valueOf(s);
  }

  @Override
  protected T newInstance(ICalDataType dataType, ICalParameters params)
  {
    return null;
  }
}
