package com.tridium.cloudLink.transport.internal;

import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.BaseHandler;

/**
 * A handler of one session of an {@link AmqpClient}'s connection, told by its link handlers when
 * their links open or are lost.
 */
public interface IAmqpSessionHandler
{
  /**
   * Called when the remote end has opened one of the session's links.
   *
   * @param linkHandler the handler of the link
   */
  void linkOpened(BaseHandler linkHandler);

  /**
   * Called when the remote end has closed one of the session's links while it was open here.
   *
   * @param errorCondition the remote end's condition
   * @param linkHandler the handler of the link
   */
  void linkLost(ErrorCondition errorCondition, BaseHandler linkHandler);

  /**
   * Close the session and its links.
   */
  void close();

  /**
   * @return the client whose connection holds the session
   */
  AmqpClient getClient();
}
