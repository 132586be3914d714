package com.tridium.cloudLink.msg;

/**
 * Interface to denote that the implementing class can load additional "sensitive" data
 * within the message to be processed.
 */
@FunctionalInterface
public interface ISensitiveMessageBuilder
{
//region Methods
  /**
   * Loads extra data into the message that is sensitive and not intended to be sent outside
   * of the authorized machine.
   */
  void loadSensitives();
//endregion Methods
}
