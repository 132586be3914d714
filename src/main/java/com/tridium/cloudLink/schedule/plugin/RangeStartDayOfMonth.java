/*
 * Interval property whose list, varargs and string constructors each pass 1 and 35 to
 * IntervalProperty, matching RangeEndDayOfMonth, so any change to one pair should be made to both.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class RangeStartDayOfMonth extends IntervalProperty
{
  public RangeStartDayOfMonth(IntervalProperty interval)
  {
    super(interval);
  }

  public RangeStartDayOfMonth(List<Integer> values)
  {
    super(1, 35, values);
  }

  public RangeStartDayOfMonth(Integer... values)
  {
    super(1, 35, values);
  }

  public RangeStartDayOfMonth(String values)
  {
    super(1, 35, values);
  }

  @Override
  public RangeStartDayOfMonth copy()
  {
    return new RangeStartDayOfMonth(this);
  }
}
