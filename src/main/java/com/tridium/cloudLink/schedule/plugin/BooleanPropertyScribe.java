/*
 * Converts boolean-valued schedule properties to and from iCalendar text. Writing emits the
 * Boolean's string form, and parsing checks the declared data type and the literal before handing
 * the raw text to the subclass's newInstance. Each subclass supplies its property class, its
 * iCalendar property name and the factory that builds the concrete property.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalDataType;
import biweekly.ICalVersion;
import biweekly.io.CannotParseException;
import biweekly.io.ParseContext;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.ICalPropertyScribe;
import biweekly.parameter.ICalParameters;

/**
 * Scribe for Boolean property
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public abstract class BooleanPropertyScribe<T extends BooleanProperty>  extends ICalPropertyScribe<T>
{
  /**
   * Uses BOOLEAN as the default data type, the only type that _parseText accepts.
   */
  protected BooleanPropertyScribe(Class<T> clazz, String propertyName)
  {
    super(clazz, propertyName, ICalDataType.BOOLEAN);
  }

  /**
   * Lets a subclass declare a different default data type, but parsing still rejects anything
   * other than BOOLEAN.
   */
  protected BooleanPropertyScribe(Class<T> clazz, String propertyName, ICalDataType dataType)
  {
    super(clazz, propertyName, dataType);
  }

  @Override
  protected String _writeText(T property, WriteContext context)
  {
    Boolean value = property.getValue();
    // A null value is written as an empty string, which _parseText rejects when read back.
    return value != null ? value.toString() : "";
  }

  @Override
  protected T _parseText(String value, ICalDataType dataType, ICalParameters parameters, ParseContext context)
  {
    // The type is checked first, so a value declared with another type fails even if its text
    // reads true.
    if (dataType != ICalDataType.BOOLEAN)
    {
      throw new CannotParseException(ICalDataType.BOOLEAN + " type expected but found: " + dataType.toString());
    }

    if (value.isEmpty())
    {
      throw new CannotParseException("Boolean value expected but found no value");
    }

    // Matching ignores case, so TRUE or False pass unchanged to newInstance.
    if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
    {
      return newInstance(value, context.getVersion());
    }

    // Any other text, such as yes or 1, fails.
    throw new CannotParseException("Boolean value expected but found: " + value);
  }

  /**
   * Create an instance of the property
   * @param value String value containing boolean as string.
   * @param version The iCalendar version
   */
  protected abstract T newInstance(String value, ICalVersion version);
}
