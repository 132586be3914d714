/*
 * Holds week-of-month integers as an interval property bounded 1 to 15, accepting list, varargs,
 * array or text input.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class WeekOfMonth extends IntervalProperty
{
  public WeekOfMonth(List<Integer> values)
  {
    super(1, 15, values);
  }
  public WeekOfMonth(Integer... values)
  {
    super(1, 15, values);
  }
  public WeekOfMonth(int[] values)
  {
    super(1, 15, values);
  }
  public WeekOfMonth(String values)
  {
    super(1, 15, values);
  }

  /**
   * Accepts any IntervalProperty as its source, not just a WeekOfMonth.
   */
  public WeekOfMonth(IntervalProperty original)
  {
    super(original);
  }

  /**
   * Creates a deep-copy of this property
   */
  @Override
  public WeekOfMonth copy()
  {
    return new WeekOfMonth(this);
  }
}
