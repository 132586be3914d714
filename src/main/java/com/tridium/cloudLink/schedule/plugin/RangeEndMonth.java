/*
 * Interval property whose list, varargs and string constructors each pass 0 and 13 to
 * IntervalProperty, the same pair RangeStartMonth uses; copy() goes through the interval
 * constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class RangeEndMonth extends IntervalProperty
{
  public RangeEndMonth(IntervalProperty interval)
  {
    super(interval);
  }

  public RangeEndMonth(List<Integer> values)
  {
    super(0, 13, values);
  }

  public RangeEndMonth(Integer... values)
  {
    super(0, 13, values);
  }

  public RangeEndMonth(String values)
  {
    super(0, 13, values);
  }

  @Override
  public RangeEndMonth copy()
  {
    return new RangeEndMonth(this);
  }
}
