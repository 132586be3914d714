package com.tridium.cloudLink.msg;

/**
 * Interface declaring an object capable of adding file data to messages.
 */
public interface IAddFileData<T>
{
//region File Methods
  boolean add( T file );
//endregion File Methods
}
