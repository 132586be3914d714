package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

/**
 * Valued property (taking a list of ints) for the Schedule iCalendar component.
 */
public class DayOfWeek extends IntervalProperty
{
  /**
   * @param values Integer script representing days of the week
   */
  public DayOfWeek(List<Integer> values)
  {
    // Days of the week are bounded 0 to 6 inclusive; out-of-range values are still stored and only
    // flagged as warnings by validate.
    super(0, 6, values);
  }

  /**
   * @param values Integer script representing days of the week
   */
  public DayOfWeek(Integer... values)
  {
    super(0, 6, values);
  }

  /**
   * @param values Integer script representing days of the week
   */
  public DayOfWeek(int[] values)
  {
    super(0, 6, values);
  }

  /**
   * @param values Integer script representing days of the week, comma separated.
   */
  public DayOfWeek(String values)
  {
    // Example: "0,6" gives [0, 6]; null or empty gives an empty list, and spaces or non-numbers
    // throw.
    super(0, 6, values);
  }

  /**
   * Copy constructor
   * @param prop The property to copy from
   */
  public DayOfWeek(IntervalProperty prop)
  {
    super(prop);
  }

  /**
   * Create a copy
   */
  @Override
  public DayOfWeek copy()
  {
    return new DayOfWeek(this);
  }

}
