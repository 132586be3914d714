/*
 * Holds a list of integers with inclusive lower and upper bounds, built from a list, varargs, an
 * int array or a comma-separated string. Entries outside the bounds are kept and reported only as
 * validation warnings. Subclasses fix the bounds, and the copy constructor carries them across.
 * Equality and hashing include the bounds along with the list.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.ValidationWarning;
import biweekly.component.ICalComponent;
import biweekly.property.ListProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Valued interval property.
 */
@SuppressWarnings("UseInterval")
public class IntervalProperty extends ListProperty<Integer>
{
  // Inclusive
  protected Integer min;
  /**
   * Both bounds are inclusive, so with min 0 and max 6 the value 6 passes and 7 draws a warning.
   */
  protected Integer max;

  public Integer getMin()
  {
    return min;
  }

  public Integer getMax()
  {
    return max;
  }

  /**
   * List of integers with min and max bounds.
   */
  protected IntervalProperty(Integer min, Integer max, List<Integer> values)
  {
    super(values);
    this.min = min;
    this.max = max;
  }


  /**
   * List of integers with min and max bounds.
   */
  protected IntervalProperty(Integer min, Integer max, Integer... values)
  {
    super(values);
    this.min = min;
    this.max = max;
  }

  /**
   * List of integers with min and max bounds.
   */
  protected IntervalProperty(Integer min, Integer max, int[] values)
  {
    super(Arrays.stream(values).boxed().collect(Collectors.toList()));
    this.min = min;
    this.max = max;
  }

  /**
   * List of integers with min and max bounds.
   */
  protected IntervalProperty(Integer min, Integer max, String values)
  {
    // Null or empty text gives an empty list, and 1,5,12 gives [1, 5, 12]. Pieces are not trimmed,
    // so 1, 5 throws NumberFormatException.
    super(values != null && !values.isEmpty() ?
            Arrays.stream(values.split(",")).mapToInt(Integer::valueOf).boxed().collect(Collectors.toList()) :
            Collections.emptyList());
    this.min = min;
    this.max = max;
  }

  /**
   * Copy constructor.
   *
   * @param prop The property to copy from.
   */
  protected IntervalProperty(IntervalProperty prop)
  {
    // A null source yields an empty list with null bounds.
    super(prop == null ? new ListProperty<Integer>() : prop);
    if (prop != null)
    {
      this.min = prop.getMin();
      this.max = prop.getMax();
    }
  }

  public int[] getUnboxedValues()
  {
    return getValues().stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * Value validation.
   */
  @Override
  protected void validate(List<ICalComponent> components, ICalVersion version, List<ValidationWarning> warnings)
  {
    for (Integer value : values)
    {
      // Each out-of-range value adds its own warning, and nothing is removed or thrown.
      if (value < min || value > max)
      {
        warnings.add(new ValidationWarning(String.format("Interval value out of bounds %s not in [%s, %s]", value, min, max)));
      }
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!super.equals(obj))
    {
      return false;
    }

    IntervalProperty other = (IntervalProperty)obj;
    if (max == null)
    {
      return other.max == null;
    }
    else if (min == null)
    {
      return other.min == null;
    }
    if (!max.equals(other.max))
    {
      return false;
    }
    return min.equals(other.min);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    // The bounds are hashed along with the list, so equal lists with different bounds usually hash
    // differently.
    result = (prime * result) + ((min == null) ? 0 : min.hashCode());
    result = (prime * result) + ((max == null) ? 0 : max.hashCode());
    return result;
  }
}
