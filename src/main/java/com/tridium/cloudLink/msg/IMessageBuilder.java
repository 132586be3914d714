package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.transport.IMessage;

@FunctionalInterface
public interface IMessageBuilder
{
//region Default Methods
  default IMessage toMessage()
  {
    return toMessage( false );
  }
//endregion Default Methods

//region Methods
  /**
   * Generate the IMessage from this builder
   *
   * @param includeSensitiveData - whether sensitive data should be included
   * @return - the message
   */
  IMessage toMessage( boolean includeSensitiveData );
//endregion Methods
}
