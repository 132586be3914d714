/*
 * Interval property whose list, varargs and string constructors each pass -9999 and 9999 to
 * IntervalProperty, matching RangeEndYear; copy() goes through the interval constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class RangeStartYear extends IntervalProperty
{
  public RangeStartYear(IntervalProperty interval)
  {
    super(interval);
  }

  public RangeStartYear(List<Integer> values)
  {
    super(-9999, 9999, values);
  }

  public RangeStartYear(Integer... values)
  {
    super(-9999, 9999, values);
  }

  public RangeStartYear(String values)
  {
    super(-9999, 9999, values);
  }

  @Override
  public RangeStartYear copy()
  {
    return new RangeStartYear(this);
  }
}
