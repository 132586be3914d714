package com.tridium.cloudLink.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BNullClientAuthenticator;
import com.tridium.cloudLink.msg.ISendHealthStatusHandler;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the channels of an NCS service are set up to reach the cloud. */
class ChannelSetUpTest
{
  @TempDir File home;

  @AfterEach
  void stop() { BehindLicence.stop(); }

  @Test
  void channelsTakeTheFactorysConfigWhoseTransportConfigsBindTheTransportAndAuthenticator() throws Exception
  {
    BMessagingChannel messaging = new BMessagingChannel();
    BHeartbeatChannel heartbeat = new BHeartbeatChannel();
    BCloudConnectionService ccs = BehindLicence.mountNcs(home, "https://localhost:1", messaging, heartbeat);
    BAbstractTransport http = ccs.getTransports().getTransports().get(0);
    BAbstractClientAuthenticator auth = ccs.getAuthenticators().getAuthenticators().get(0);

    BChannelConfig config = heartbeat.getChannelConfig();
    assertEquals("NCS", config.getPlatformType());
    for (String operation : new String[] { ISendHeartbeatHandler.getOperationId(), ISendHealthStatusHandler.getOperationId() })
    {
      assertSame(http, config.getTransport(operation));
      assertSame(auth, config.getAuthenticator(operation));
    }

    // the messaging channel's config has a transport config per transport, made by configureTransports
    BMessageChannelConfig messages = (BMessageChannelConfig) messaging.getChannelConfig();
    BTransportConfig removed = (BTransportConfig) messages.get("HTTP");
    messages.remove("HTTP");
    assertFalse(http.isQueueRegistered(removed.getChannelQueue()));
    assertFalse(messages.isOperationSupported("HTTP"));
    messages.configureTransports();
    BTransportConfig added = (BTransportConfig) messages.get("HTTP");
    assertTrue(http.isQueueRegistered(added.getChannelQueue()));
    assertSame(http, messages.getTransport("HTTP"));
    assertSame(auth, messages.getAuthenticator("HTTP"));

    added.setAuthenticatorId("Token");
    assertTrue(messages.getAuthenticator("HTTP") instanceof BNullClientAuthenticator);
  }
}
