package com.tridium.cloudLink.msg;

/**
 * Interface declaring an object capable of adding request data to messages.
 */
public interface IAddMessageData<T>
{
//region Methods
  int add( T message );
//endregion Methods
}
