/*
 * Holds year integers as an interval property bounded -9999 to 9999, taking list, varargs, array
 * or text input.
 */
package com.tridium.cloudLink.schedule.plugin;

import java.util.List;

public class Year extends IntervalProperty
{
  public Year(List<Integer> values)
  {
    super( -9999, 9999, values );
  }
  public Year(Integer... values)
  {
    super( -9999, 9999, values );
  }
  public Year(int[] values)
  {
    super( -9999, 9999, values );
  }
  public Year(String values)
  {
    super( -9999, 9999, values );
  }
  /**
   * Copies from any IntervalProperty subtype.
   */
  public Year(IntervalProperty original)
  {
    super(original);
  }

  /**
   * Creates a deep-copy of this property
   */
  @Override
  public Year copy()
  {
    return new Year(this);
  }
}
