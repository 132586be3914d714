package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

/**
 * Valued property (with a list of integers) for the iCalendar Schedule component.
 */
public class Month extends IntervalProperty
{
  /**
   * @param values List of months
   */
  public Month(List<Integer> values)
  {
    // Months are bounded 0 to 13 inclusive; out-of-range values are kept and only reported by
    // validate.
    super(0, 13, values);
  }

  /**
   * @param values List of months
   */
  public Month(Integer... values)
  {
    super(0, 13, values);
  }

  /**
   * @param values List of months
   */
  public Month(int[] values)
  {
    super(0, 13, values);
  }

  /**
   * @param values List of months, comma seperated
   */
  public Month(String values)
  {
    // Example: "1,12" gives [1, 12]; null or empty gives an empty list.
    super(0, 13, values);
  }

  /**
   * Copy constructor
   *
   * @param prop The property to copy from
   */
  public Month(IntervalProperty prop)
  {
    super(prop);
  }

  /**
   * Create a copy
   */
  @Override
  public Month copy()
  {
    // Copies through the copy constructor so the result stays a Month.
    return new Month(this);
  }
}
