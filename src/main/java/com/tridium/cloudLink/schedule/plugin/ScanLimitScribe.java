/*
 * Reads and writes ScanLimit as the X-TRIDIUM-NIAGARA-SCAN-LIMIT property with the DURATION data
 * type, turning its Duration into text and back.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalDataType;
import biweekly.ICalVersion;
import biweekly.io.CannotParseException;
import biweekly.io.ParseContext;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.ICalPropertyScribe;
import biweekly.parameter.ICalParameters;
import biweekly.util.Duration;

public class ScanLimitScribe
  extends ICalPropertyScribe<ScanLimit>
{
  public ScanLimitScribe()
  {
    super(ScanLimit.class, "X-TRIDIUM-NIAGARA-SCAN-LIMIT", ICalDataType.DURATION);
  }

  @Override
  protected String _writeText(ScanLimit durationProperty, WriteContext writeContext)
  {
    // Duration.toString gives iCalendar duration text such as P1D, which is the form
    // Duration.parse reads back in _parseText.
    Duration scanLimit = durationProperty.getValue();
    return scanLimit.toString();
  }

  @Override
  protected ScanLimit _parseText(String s, ICalDataType iCalDataType, ICalParameters iCalParameters, ParseContext parseContext)
  {
    if (iCalDataType != ICalDataType.DURATION)
    {
      throw new CannotParseException(ICalDataType.DURATION + " expected but found " + iCalDataType.toString());
    }
    try
    {
      // Duration.parse throws IllegalArgumentException on malformed text, and the catch rethrows
      // it as CannotParseException carrying that text.
      Duration value = Duration.parse(s);
      return newInstance(value, parseContext.getVersion());
    }
    catch (IllegalArgumentException e)
    {
      throw new CannotParseException(ICalDataType.DURATION + " format expected but found " + s);
    }
  }

  /**
   * Subclasses can override this hook to build a different ScanLimit; the version goes unused
   * here.
   */
  protected ScanLimit newInstance(Duration duration, ICalVersion version)
  {
    return new ScanLimit(duration);
  }
}
