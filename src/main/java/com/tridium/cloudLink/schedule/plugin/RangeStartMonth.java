/*
 * Interval property whose list, varargs and string constructors each pass 0 and 13 to
 * IntervalProperty, matching RangeEndMonth; copy() goes through the interval constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class RangeStartMonth extends IntervalProperty
{
  public RangeStartMonth(IntervalProperty interval)
  {
    super(interval);
  }

  public RangeStartMonth(List<Integer> values)
  {
    super(0, 13, values);
  }

  public RangeStartMonth(Integer... values)
  {
    super(0, 13, values);
  }

  public RangeStartMonth(String values)
  {
    super(0, 13, values);
  }

  @Override
  public RangeStartMonth copy()
  {
    return new RangeStartMonth(this);
  }
}
