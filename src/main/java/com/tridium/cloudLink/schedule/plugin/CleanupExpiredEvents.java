package com.tridium.cloudLink.schedule.plugin;

/**
 * Valued property (taking a Boolean) for the Schedule iCalendar component.
 */
public class CleanupExpiredEvents extends BooleanProperty
{
  /**
   * New instance from a Boolean
   * @param enabled A Boolean object containing the state.
   */
  public CleanupExpiredEvents(Boolean enabled)
  {
    // Stores the flag as given; null is allowed and is written back as an empty value by the
    // scribe.
    super(enabled);
  }

  /**
   * Copy contstrutor
   * @param prop The property to copy from
   */
  public CleanupExpiredEvents(CleanupExpiredEvents prop)
  {
    super(prop);
  }

  /**
   * Create a copy
   */
  @Override
  public CleanupExpiredEvents copy()
  {
    // Copies through the copy constructor so the result keeps the CleanupExpiredEvents type.
    return new CleanupExpiredEvents(this);
  }

}
