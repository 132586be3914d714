package com.tridium.cloudLink.schedule.plugin;

/**
 * Valued property (taking a boolean) for the Schedule iCalendar component.
 */
public class AlwaysEffective extends BooleanProperty
{
  /**
   * New instance from a Boolean
   * @param enabled A Boolean object containing the state.
   */
  public AlwaysEffective(Boolean enabled)
  {
    // Stores the flag as given; null is allowed and is written back as an empty value by the
    // scribe.
    super(enabled);
  }

  /**
   * Copy constructor
   * @param prop The property to copy from
   */
  public AlwaysEffective(AlwaysEffective prop)
  {
    super(prop);
  }

  /**
   * Create a copy
   */
  @Override
  public AlwaysEffective copy()
  {
    // Copies through the copy constructor so the result stays an AlwaysEffective, not a plain
    // BooleanProperty.
    return new AlwaysEffective(this);
  }
}
