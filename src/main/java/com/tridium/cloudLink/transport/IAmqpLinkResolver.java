/*
 * Supplies the AMQP sender and receiver link names used by a connection.
 */
package com.tridium.cloudLink.transport;

public interface IAmqpLinkResolver
{
  String getSenderLink();

  String getReceiverLink();
}
