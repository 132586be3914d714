package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.util.AmqpConfigurationWrapper;

import org.apache.qpid.proton.engine.Sender;

/**
 * The sender link of the device session, on which the telemetry is sent to the address
 * that the AMQP configuration's link resolver gives.
 */
public class AmqpTelemetrySenderLinkHandler
  extends AmqpSenderLinkHandler
{
  AmqpTelemetrySenderLinkHandler(Sender senderLink, String linkId, IAmqpSessionHandler sessionHandler)
  {
    super(senderLink, linkId, sessionHandler);
    this.linkAddress = AmqpConfigurationWrapper.getSenderLink(
      sessionHandler.getClient().getConnectionInfo().get("amqpConfiguration")).orElse(null);
  }

  /**
   * The name of the sender link of a device.
   *
   * @param id the device id
   * @param linkId the unique id of the link
   * @return the link name
   */
  static String getTag(String id, String linkId)
  {
    return SENDER_TAG + id + '-' + linkId;
  }

  private static final String SENDER_TAG = "sender_link_telemetry-";
}
