/*
 * Callback invoked with each message a transport delivers.
 */
package com.tridium.cloudLink.transport;

@FunctionalInterface
public interface IMessageCallback
{
  void onMessage(IMessage message);
}
