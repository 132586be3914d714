package com.tridium.cloudLink.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.channel.BEventsChannel;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.json.JSONObject;

import javax.baja.event.BEvent;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudStandIn;

/** The HTTP transport of an NCS service sending the messages of its channels to the cloud stand-in. */
class HttpTransportTest
{
  @TempDir File home;
  private CloudStandIn cloud;
  private BMessagingChannel messaging;
  private BEventsChannel events;
  private BHttpTransport http;

  @BeforeEach
  void mount() throws Exception
  {
    cloud = new CloudStandIn(home, 0, new PrintStream(new ByteArrayOutputStream()));
    cloud.start();
    messaging = new BMessagingChannel();
    events = new BEventsChannel();
    http = (BHttpTransport) BehindLicence.mountNcs(home, url(""), messaging, events).getTransports().getTransports().get(0);
  }

  @AfterEach
  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  private String url(String path) { return "https://localhost:" + cloud.getPort() + path; }

  private HttpRequestMessage post(String path, String body) throws Exception
  {
    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, new URL(url(path)), null)
      .mimeType("application/json").body(body).build();
  }

  /** The transport's metric of that name, as its spy page shows it. */
  private String metric(String name) throws Exception
  {
    StringWriter page = new StringWriter();
    http.spy(new SpyWriter(page));
    return page.toString().split(name + ": ", 2)[1].split("\\R", 2)[0];
  }

  @Test
  void messagingSendReturnsTheCloudsAnswerOrNullForAnError() throws Exception
  {
    IMessageResponse answer = messaging.send("HTTP", post("/sendSystemInfo", "{}"));
    assertEquals(200, ((HttpResponseMessage) answer).getStatusCode());
    assertEquals("sendSystemInfo", new JSONObject(new String(answer.getPayload())).getJSONObject("result").getString("operation"));
    assertNull(messaging.send("HTTP", post("/noSuchOperation", "{}")));
  }

  /** With a limit of one pending message the transport stops after each and resumes on its answer. */
  @Test
  void messagesOfTwoChannelsAreSentInTurnEvenOneAtATime() throws Exception
  {
    http.setPendingMessageLimit(1);
    List<CompletableFuture<?>> sent = new ArrayList<>();
    for (int i = 0; i < 3; i++) sent.add(messaging.sendAsync("HTTP", post("/sendSystemInfo", "{\"n\":" + i + "}")));
    for (int i = 0; i < 3; i++) sent.add(events.sendEvent(new BEvent(BOrd.make("station:|slot:/Plant"), "alarm", BFacets.make("n", i))));
    for (CompletableFuture<?> f : sent) f.get(10, TimeUnit.SECONDS);

    List<String> order = new ArrayList<>();
    for (String r : cloud.getRequests()) order.add(r.substring(0, r.indexOf(' ', 5)));
    assertEquals(List.of("POST /sendSystemInfo", "POST /sendEvent", "POST /sendSystemInfo", "POST /sendEvent", "POST /sendSystemInfo", "POST /sendEvent"), order);
  }

  @Test
  void retriableErrorsAreRetriedNotFoundIsNotAndTheMetricsCountThem() throws Exception
  {
    http.setMessageRetries(2);
    messaging.sendAsync("HTTP", post("/sendSystemInfo", "{}")).get(10, TimeUnit.SECONDS);
    cloud.setStatus(503);
    ExecutionException e = assertThrows(ExecutionException.class, () -> messaging.sendAsync("HTTP", post("/sendSystemInfo", "{}")).get(10, TimeUnit.SECONDS));
    assertEquals(503, ((HttpStatusException) e.getCause()).getStatusCode());
    assertEquals(1 + 3, cloud.getRequests().size());
    cloud.setStatus(200);
    e = assertThrows(ExecutionException.class, () -> messaging.sendAsync("HTTP", post("/noSuchOperation", "{}")).get(10, TimeUnit.SECONDS));
    assertEquals(404, ((HttpStatusException) e.getCause()).getStatusCode());
    assertEquals(1 + 3 + 1, cloud.getRequests().size());

    assertEquals("1", metric("Total Messages Sent OK Count"));
    assertEquals("2", metric("Messages Send Failure Count"));
    http.resetMetrics();
    assertEquals("0", metric("Total Messages Sent OK Count"));
    assertEquals("0", metric("Messages Send Failure Count"));
  }

  @Test
  void certificateUpdateDropsTheCachedClientAndChangedSettingsMakeANewOne() throws Exception
  {
    BString client = BString.make(BHttpTransport.DEFAULT_CLIENT);
    assertFalse(http.certificateUpdate(client).getBoolean());
    assertNotNull(messaging.send("HTTP", post("/sendSystemInfo", "{}")));
    assertTrue(http.certificateUpdate(client).getBoolean());
    assertFalse(http.certificateUpdate(client).getBoolean());

    messaging.send("HTTP", post("/sendSystemInfo", "{}"));
    http.setReadTimeout(20_000);
    assertFalse(http.certificateUpdate(client).getBoolean());

    messaging.send("HTTP", post("/sendSystemInfo", "{}"));
    http.setSslProtocol(BTlsVersion.TLSv1_3);
    assertFalse(http.certificateUpdate(client).getBoolean());
    assertNotNull(messaging.send("HTTP", post("/sendSystemInfo", "{}")));
    assertTrue(http.certificateUpdate(client).getBoolean());
  }
}
