/*
 * Builds an NCS link resolver from the sender and receiver links stored in a BAmqpConfiguration.
 */
package com.tridium.cloudLink.transport;

public class NcsAmqpLinkResolverFactory extends AmqpLinkResolverFactory
{
  public static IAmqpLinkResolver createResolver(BAmqpConfiguration amqpConfiguration)
  {
    return new NcsRabbitMqLinkResolver(amqpConfiguration.getSenderLink(), amqpConfiguration.getReceiverLink());
  }
}
