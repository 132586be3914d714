/*
 * Fixed AMQP link resolver that returns the sender and receiver link names given at construction.
 * Neither value is checked or changed afterward.
 */
package com.tridium.cloudLink.transport;

public class NcsRabbitMqLinkResolver implements IAmqpLinkResolver
{

    public NcsRabbitMqLinkResolver(String senderLink, String receiverLink)
    {
      this.receiverLink = receiverLink;
      this.senderLink = senderLink;
    }

    @Override
    public String getSenderLink()
    {
      return this.senderLink;
    }

    @Override
    public String getReceiverLink()
    {
      return this.receiverLink;
    }

    private final String receiverLink;
    private final String senderLink;
}
