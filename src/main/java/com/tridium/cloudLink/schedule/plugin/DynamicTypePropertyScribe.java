package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalDataType;
import biweekly.ICalVersion;
import biweekly.io.CannotParseException;
import biweekly.io.ParseContext;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.ICalPropertyScribe;
import biweekly.parameter.ICalParameters;
import biweekly.util.Duration;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.schedule.converter.PropertyEncoder;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;

@SuppressWarnings("ResultOfMethodCallIgnored")
public abstract class DynamicTypePropertyScribe<T extends DynamicTypeProperty> extends ICalPropertyScribe<T>
{
  protected DynamicTypePropertyScribe(Class<T> clazz, String propertyName)
  {
    // TEXT is only the declared default; each property carries its own data type.
    super(clazz, propertyName, ICalDataType.TEXT);
  }

  protected DynamicTypePropertyScribe(Class<T> clazz, String propertyName, ICalDataType dataType)
  {
    super(clazz, propertyName, dataType);
  }

  @Override
  protected String _writeText(T property, WriteContext context)
  {
    // Writes the text prepared by DynamicTypeProperty; TYPESPEC and ENUM-RANGE are written as
    // parameters, not part of the value.
    String value = property.getValue();
    return value;
  }

  @Override
  protected T _parseText(String value, ICalDataType dataType, ICalParameters parameters, ParseContext context)
  {
    final String typeSpecParam = parameters.first("TYPESPEC");
    // typeSpec is only used by the enum and float branches below.
    final String typeSpec = PropertyEncoder.getUnquotedValue(typeSpecParam);

    try
    {
      if (dataType == ICalDataType.INTEGER)
      {
        // An INTEGER with TYPESPEC is read as an enum ordinal using ENUM-RANGE; without TYPESPEC
        // it is a plain BInteger.
        if (typeSpecParam != null)
        {
          // There should be an ENUM-RANGE parameter and a type spec parameter.
          final String enumRangeParam = parameters.first("ENUM-RANGE");
          final String range = PropertyEncoder.getUnquotedValue(enumRangeParam);

          BEnum enumValue = PropertyEncoder.parseEnumProperty(typeSpec, range, value);
          return newInstance(enumValue, context.getVersion());
        }
        else
        {
          return newInstance(BInteger.make(value), context.getVersion());
        }
      }
      else if (dataType == ICalDataType.BOOLEAN)
      {
        // Booleans are not checked here; the text goes straight to BBoolean.make.
        return newInstance(BBoolean.make(value), context.getVersion());
      }
      else if (dataType == ICalDataType.FLOAT)
      {
        // Expecting TYPESPEC of either float or double.
        // If the type matches float, make it a float, else default to a double.
        if (CloudLinkConstants.FLOAT_TS.equals(typeSpec))
        {
          return newInstance(BFloat.make(value), context.getVersion());
        }
        else
        {
          // A missing or any other TYPESPEC yields a BDouble, so a float written without TYPESPEC
          // reads back as a double.
          return newInstance(BDouble.make(value), context.getVersion());
        }
      }
      else if (dataType == ICalDataType.DURATION)
      {
        // Inverse of the BRelTime write: the duration text is turned back into milliseconds.
        Duration duration = Duration.parse(value);

        return newInstance(BRelTime.make(duration.toMillis()), context.getVersion());
      }
      // If something is not set correctly, fall back to String for the value.
      return newInstance(BString.make(value), context.getVersion());
    }
    catch (IllegalArgumentException iae)
    {
      // Any IllegalArgumentException from decoding, such as a bad number or duration, becomes a
      // CannotParseException naming the property, type, value and parameters.
      throw new CannotParseException(String.format("Parse error for property %s of type %s, value %s, parameters %s: %s",
                                                   propertyName, dataType.toString(), value, parameters, iae.getMessage()));
    }
  }


  /**
   * Create an instance of the Property.
   * @param bvalue BValue representing the property.
   * @param version Version of the iCalendar the property will be part of.
   */
  protected abstract T newInstance(BValue bvalue, ICalVersion version);
}
