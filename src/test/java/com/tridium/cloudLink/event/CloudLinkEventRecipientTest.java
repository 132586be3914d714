package com.tridium.cloudLink.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.auth.BPasswordAuthenticator;
import com.tridium.cloudLink.channel.BEventsChannel;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.json.JSONObject;

import javax.baja.event.BEvent;
import javax.baja.event.BEventService;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;

/**
 * The batching rules of the events channel's recipient, which the channel installs in the station's
 * event service: events posted there reach the cloud stand-in through the HTTP transport.
 */
class CloudLinkEventRecipientTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private BEventService events;
  private BCloudLinkEventRecipient recipient;

  @BeforeEach
  void mount() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(new ByteArrayOutputStream()));
    cloud.start();
    BCloudConnectionService ccs = new BCloudConnectionService();
    ccs.setPlatformType("NCS");
    BPasswordAuthenticator auth = new BPasswordAuthenticator();
    auth.getUsernameAndPassword().setUsername("station");
    auth.getUsernameAndPassword().setPassword(BPassword.make("secret"));
    auth.setEndPoint("https://localhost:" + cloud.getPort());
    ccs.getAuthenticators().add("PasswordAuthenticator", auth);
    ccs.getTransports().add("HttpTransport", new BHttpTransport());
    ccs.getChannels().add("EventsChannel", new BEventsChannel());
    BehindLicence.mount(home, ccs);
    events = (BEventService) Sys.getService(BEventService.TYPE);
    recipient = events.getChildren(BCloudLinkEventRecipient.class)[0];
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  private void post(int count)
  {
    for (int i = 0; i < count; i++)
      events.postEvent(new BEvent(BOrd.make("station:|slot:/Plant"), "alarmLimit", BFacets.make("n", i)));
  }

  /** The number of events of each sendEvent request the cloud has had, once it has had that many, in increasing order. */
  private List<Integer> sent(int requests) throws InterruptedException
  {
    List<Integer> out = new ArrayList<>();
    for (long end = System.currentTimeMillis() + 10_000; out.size() < requests && System.currentTimeMillis() < end; Thread.sleep(50))
    {
      out.clear();
      for (String r : cloud.getRequests())
        if (r.startsWith("POST /sendEvent "))
          out.add(new JSONObject(r.substring("POST /sendEvent ".length())).getJSONArray("data").length());
    }
    out.sort(null);
    return out;
  }

  @Test
  void shrinkingTheBatchBelowThePendingEventsSendsThemAndTakesTheNext() throws Exception
  {
    recipient.setEventBatchSize(4);
    post(3);
    recipient.setEventBatchSize(3);
    post(1);
    recipient.sendBatchEvents();
    assertEquals(List.of(1, 3), sent(2));
  }

  @Test
  void changingTheBatchSizeWhileBatchingIsOffKeepsSendingOneByOne() throws Exception
  {
    post(1);
    recipient.setEnableBatchEvents(false);
    recipient.setEventBatchSize(10);
    post(2);
    assertEquals(List.of(1, 1, 1), sent(3));
  }
}
