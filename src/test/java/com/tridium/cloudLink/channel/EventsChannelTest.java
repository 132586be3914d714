package com.tridium.cloudLink.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.event.BCloudLinkEventRecipient;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import javax.baja.event.BEvent;
import javax.baja.event.BEventService;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;

/** The events channel sending the events of the station's event service to the cloud stand-in. */
class EventsChannelTest
{
  @TempDir File home;
  private CloudStandIn cloud;

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  /** The "n" of the events in each sendEvent request the cloud has had, once it has had that many requests. */
  private List<List<Integer>> sent(int requests) throws InterruptedException
  {
    List<List<Integer>> out = new ArrayList<>();
    for (long end = System.currentTimeMillis() + 10_000; out.size() < requests && System.currentTimeMillis() < end; Thread.sleep(20))
    {
      out.clear();
      for (String r : cloud.getRequests())
      {
        JSONArray data = new JSONObject(r.substring("POST /sendEvent ".length())).getJSONArray("data");
        List<Integer> batch = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) batch.add(data.getJSONObject(i).getJSONObject("data").getInt("n"));
        out.add(batch);
      }
    }
    return out;
  }

  @Test
  void batchedEventsGoWhenTheBatchIsFullOrAfterTheBatchDelay() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(new ByteArrayOutputStream()));
    cloud.start();
    BehindLicence.mountNcs(home, "https://localhost:" + cloud.getPort(), new BEventsChannel());
    BEventService events = (BEventService) Sys.getService(BEventService.TYPE);
    BCloudLinkEventRecipient recipient = events.getChildren(BCloudLinkEventRecipient.class)[0];
    recipient.setEventBatchSize(3);
    recipient.setEventBatchDelay(BRelTime.make(1000));

    for (int i = 0; i < 4; i++) events.postEvent(new BEvent(BOrd.make("station:|slot:/Plant"), "alarm", BFacets.make("n", i)));
    assertEquals(List.of(List.of(0, 1, 2)), sent(1));
    assertEquals(List.of(List.of(0, 1, 2), List.of(3)), sent(2));
  }
}
