/*
 * Extracts a string key from a message of the given type.
 */
package com.tridium.cloudLink.transport;

@FunctionalInterface
public interface IGetMessageKey<T> {
  String getKey(T message);
}
