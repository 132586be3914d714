/*
 * Mutable holder of one T value that reports its class at runtime.
 */
package com.tridium.cloudLink.util;

public interface IValueWrapper<T>
{
  void setValue(T value);
  T getValue();

  Class<T> getType();
}
