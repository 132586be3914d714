/*
 * Declares a container that takes V items through add and returns a T from get, with a flag.
 */
package com.tridium.cloudLink.util;

public interface ICloudLinkBatchContainer<T, V>
{
  boolean isFull();

  void add(V t);

  T get(boolean isFinal);
}
