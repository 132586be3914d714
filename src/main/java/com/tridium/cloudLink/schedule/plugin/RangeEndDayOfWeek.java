/*
 * Interval property whose list, varargs and string constructors each pass 0 and 6 to
 * IntervalProperty, the same pair RangeStartDayOfWeek uses; copy() goes through the interval
 * constructor.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class RangeEndDayOfWeek
  extends IntervalProperty
{
  public RangeEndDayOfWeek(IntervalProperty interval)
  {
    super(interval);
  }

  public RangeEndDayOfWeek(List<Integer> values)
  {
    super(0, 6, values);
  }

  public RangeEndDayOfWeek(Integer... values)
  {
    super(0, 6, values);
  }

  public RangeEndDayOfWeek(String values)
  {
    super(0, 6, values);
  }

  @Override
  public RangeEndDayOfWeek copy()
  {
    return new RangeEndDayOfWeek(this);
  }
}
