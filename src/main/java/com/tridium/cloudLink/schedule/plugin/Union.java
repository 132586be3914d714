/*
 * Wraps one Boolean as a calendar property, used by the Union accessors on ScheduleVCalendar.
 */
package com.tridium.cloudLink.schedule.plugin;

public class Union extends BooleanProperty
{
  public Union(Boolean value)
  {
    super( value );
  }

  public Union( Union original )
  {
    super( original );
  }

  /**
   * Creates a deep-copy of this property
   */
  @Override
  public Union copy()
  {
    return new Union( this );
  }
}
