/*
 * Interval property whose list, varargs and string constructors each pass 0 and 6 to
 * IntervalProperty, matching RangeEndDayOfWeek; copy() goes through the interval constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class RangeStartDayOfWeek
  extends IntervalProperty
{
  public RangeStartDayOfWeek(IntervalProperty interval)
  {
    super(interval);
  }

  public RangeStartDayOfWeek(List<Integer> values)
  {
    super(0, 6, values);
  }

  public RangeStartDayOfWeek(Integer... values)
  {
    super(0, 6, values);
  }

  public RangeStartDayOfWeek(String values)
  {
    super(0, 6, values);
  }

  @Override
  public RangeStartDayOfWeek copy()
  {
    return new RangeStartDayOfWeek(this);
  }
}
