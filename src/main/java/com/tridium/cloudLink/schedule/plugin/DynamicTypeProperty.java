/*
 * Wraps a Niagara value as a raw iCalendar property, keeping the original value beside a text
 * encoding chosen by its runtime type. Booleans, integers, floats and doubles, enums and relative
 * times each get their own data type and text. Floats, doubles and enums also carry a TYPESPEC
 * parameter so that a reader can rebuild the exact type. Any other value stays TEXT with its
 * toString form, and equality and hashing cover both the raw property and the held value.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalDataType;
import biweekly.property.RawProperty;
import biweekly.util.Duration;

import java.io.IOException;
import java.util.logging.Logger;

import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.util.BTypeSpec;

/**
 * iCalendar property to represent primitive Niagara Value types.
 * Boolean, Integer, Float, double, Duration, and Enum.
 */
public class DynamicTypeProperty extends RawProperty
{
  /**
   * Kept beside the text so callers get the value back without reparsing, and null when built from
   * a plain RawProperty or a null value.
   */
  protected BValue bvalue;

  /**
   * Gets the Baja value of the property.
   */
  public BValue getBvalue()
  {
    return bvalue;
  }

  protected DynamicTypeProperty(String name, BValue value)
  {
    // Starts as TEXT holding the value's toString form, or null for a null value, and the branches
    // below replace this for the types they know.
    super(name, ICalDataType.TEXT, value != null ? value.toString() :null);
    this.bvalue = value;

    try
    {
      if (value instanceof BIBoolean)
      {
        // Only the data type changes, and the text stays the toString form set above.
        setDataType(ICalDataType.BOOLEAN);
      }
      else if (value instanceof BInteger)
      {
        setDataType(ICalDataType.INTEGER);
        setValue(((BInteger) value).encodeToString());
      }
      else if ((value instanceof BFloat) || (value instanceof BDouble))
      {
        setDataType(ICalDataType.FLOAT);
        setValue(((BNumber) value).encodeToString());
        // Float and double are both written as FLOAT, so this type spec is what lets a reader tell
        // them apart.
        addParameter("TYPESPEC", value.getType().getTypeSpec().encodeToString());
      }
      else if (value instanceof BEnum)
      {
        // Enums are written as their ordinal, with the type spec and range as parameters.
        BTypeSpec spec = value.getType().getTypeSpec();
        BEnum enumVal = (BEnum) value;

        setDataType(ICalDataType.INTEGER);
        // An enum at ordinal 2, for example, is written as the text 2, and its range goes in
        // ENUM-RANGE so the reader can rebuild it.
        setValue(String.valueOf(enumVal.getOrdinal()));

        addParameter("TYPESPEC", spec.encodeToString());
        addParameter("ENUM-RANGE", enumVal.getRange().encodeToStringExpanded());
      }
      else if (value instanceof BRelTime)
      {
        // Converted through milliseconds, so a relative time of 90000 ms is written as PT1M30S.
        Duration duration = Duration.fromMillis(((BRelTime)value).getMillis());
        setDataType(ICalDataType.DURATION);
        setValue(duration.toString());
      }
    }
    catch (IOException ioe)
    {
      // An encoding failure is only logged, and the property keeps whatever type, text and
      // parameters were set before the failure.
      log.info(() -> String.format("Error creating iCalendar property %s: %s",  name, ioe.getMessage()));
    }
  }

  public DynamicTypeProperty(RawProperty prop)
  {
    super(prop);
    // A source that is a plain RawProperty leaves bvalue null.
    if (prop instanceof DynamicTypeProperty)
    {
      this.bvalue = ((DynamicTypeProperty) prop).bvalue;
    }
  }


  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // The cast below depends on super.equals having already rejected null and objects of other
    // classes.
    if (!super.equals(obj))
    {
      return false;
    }

    DynamicTypeProperty other = (DynamicTypeProperty)obj;
    if (bvalue == null)
    {
      return other.bvalue == null;
    }
    return bvalue.equals(other.bvalue);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    // Folds the held value into the raw property's hash so that hashing agrees with equals.
    result = (prime * result) + ((bvalue == null) ? 0 : bvalue.hashCode());
    return result;
  }


  /**
   * Receives the constructor's encoding failures at info level.
   */
  static final Logger log = Logger.getLogger("cloudLink.channel.schedule");

}
