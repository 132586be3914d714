/*
 * Interval property whose list, varargs and string constructors each pass 1 and 35 to
 * IntervalProperty, the same pair RangeStartDayOfMonth uses; copy() goes through the interval
 * constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class RangeEndDayOfMonth extends IntervalProperty
{
  public RangeEndDayOfMonth(IntervalProperty interval)
  {
    super(interval);
  }

  public RangeEndDayOfMonth(List<Integer> values)
  {
    super(1, 35, values);
  }

  public RangeEndDayOfMonth(Integer... values)
  {
    super(1, 35, values);
  }

  public RangeEndDayOfMonth(String values)
  {
    super(1, 35, values);
  }

  @Override
  public RangeEndDayOfMonth copy()
  {
    return new RangeEndDayOfMonth(this);
  }
}
