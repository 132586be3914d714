package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.transport.IMessage;

@FunctionalInterface
public interface IMessageBuilder
{
//region Default Methods
  default IMessage toMessage()
  {
    // Without an argument the message is not marked final, so more messages may follow.
    return toMessage( false );
  }
//endregion Default Methods

//region Methods
  /**
   * Generate the IMessage from this builder
   *
   * @param isFinal - whether this is the last message of its request
   * @return - the message
   */
  IMessage toMessage( boolean isFinal );
//endregion Methods
}
