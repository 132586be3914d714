package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.transport.IMessage;

/**
 * Callbacks of an {@link AmqpClient}: the messages it receives and the loss of its connection.
 */
public interface IAmqpCallbacks
{
  /**
   * Called with each message received on the client's receiver link.
   *
   * @param message the message received
   * @param err an error receiving it, or null
   */
  void onMessageReceived(IMessage message, Throwable err);

  /**
   * Called when the client's connection is lost.
   *
   * @param client the client that lost its connection
   * @param err the cause
   */
  void onConnectionLost(AmqpClient client, Throwable err);
}
