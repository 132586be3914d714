/*
 * Interval property whose list, varargs and string constructors each pass -9999 and 9999 to
 * IntervalProperty, the same pair RangeStartYear uses; copy() goes through the interval
 * constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class RangeEndYear extends IntervalProperty
{
  public RangeEndYear(IntervalProperty interval)
  {
    super(interval);
  }

  public RangeEndYear(List<Integer> values)
  {
    super(-9999, 9999, values);
  }

  public RangeEndYear(Integer... values)
  {
    super(-9999, 9999, values);
  }

  public RangeEndYear(String values)
  {
    super(-9999, 9999, values);
  }

  @Override
  public RangeEndYear copy()
  {
    return new RangeEndYear(this);
  }
}
