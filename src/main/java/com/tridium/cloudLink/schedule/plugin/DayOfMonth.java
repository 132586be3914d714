package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

/**
 * Valued property (with a list of integers) for the iCalendar Schedule component.
 */
public class DayOfMonth extends IntervalProperty
{
  /**
   * @param values List of days
   */
  public DayOfMonth(List<Integer> values)
  {
    // Days are bounded 1 to 35 inclusive; out-of-range values are still stored and only reported
    // as warnings by validate.
    super(1, 35, values);
  }

  /**
   * @param values List of days
   */
  public DayOfMonth(Integer... values)
  {
    super(1, 35, values);
  }

  /**
   * @param values List of days
   */
  public DayOfMonth(int[] values)
  {
    super(1, 35, values);
  }

  /**
   * @param values List of days, comma seperated
   */
  public DayOfMonth(String values)
  {
    // Example: "1,15,31" gives [1, 15, 31]; null or empty gives an empty list.
    super(1, 35, values);
  }

  /**
   * Copy constructor
   *
   * @param prop The property to copy from
   */
  public DayOfMonth(IntervalProperty prop)
  {
    super(prop);
  }

  /**
   * Create a copy
   */
  @Override
  public DayOfMonth copy()
  {
    return new DayOfMonth(this);
  }

}
