package com.tridium.cloudLink.msg;

/**
 * Interface declaring an object capable of adding request data to messages.
 */
public interface IAddNamedMessageData<T>
{
//region Methods
  int add( String name, T value );
//endregion Methods
}
