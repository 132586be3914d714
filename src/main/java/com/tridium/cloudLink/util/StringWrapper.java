/*
 * Holds a mutable String, and offers a static helper that unwraps any IValueWrapper only when it
 * reports String as its type.
 */
package com.tridium.cloudLink.util;

import java.util.logging.Logger;

public class StringWrapper implements IValueWrapper<String>
{
  public StringWrapper(String value) {
    setValue(value);
  }

  @Override
  public void setValue(String value)
  {
    this.value = value;
  }

  @Override
  public String getValue()
  {
    return value;
  }

  @Override
  public Class<String> getType()
  {
    return String.class;
  }

  private String value;

  public static String getString(IValueWrapper<?> wrapper) {
    if (wrapper == null) {
      log.fine("GetString() called with null IValueWrapper<?>.");
      return null;
    }

    // The type is compared by identity before the cast, so a mismatched wrapper logs a warning and
    // returns null instead of throwing ClassCastException.
    if (wrapper.getType() != String.class) {
      log.warning(() -> String.format("Invalid cast of IValueWrapper<%s> to IValueWrapper<String>.", wrapper.getType().getName()));
      return null;
    }

    return (String) wrapper.getValue();
  }

  final static Logger log = Logger.getLogger("cloudLink.util");
}
