package com.tridium.cloudLink.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.security.BCloudAuthenticationScheme;
import com.tridium.cloudLink.security.BJwksTrustMapping;
import com.tridium.cloudLink.security.BRoleMapping;
import com.tridium.cloudLink.transport.BAmqpTransport;
import com.tridium.cloudLink.transport.BHttpTransport;

import javax.baja.category.BCategoryMask;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import standin.cloud.CloudCommands;
import standin.cloud.CloudStandIn;
import standin.cloud.FederatedIdentityCloud;
import standin.platform.BNcsCommandContainer;

/**
 * A station of platformType NCS behind the licence, its Federated Identity authenticator registered at the cloud
 * stand-in and its AMQP transport connected, with a commands channel of the NCS commands; its components are in
 * category 1. The cloud scheme trusts the cloud's JWKS for appId "cloud" and maps the cloud roles CloudUser,
 * CloudOperator and CloudAdmin to the standard roles of the same names.
 */
final class CommandStation
{
  CommandStation(File home) throws Exception
  {
    this.home = home;
    cloud = new CloudStandIn(home, 0, new PrintStream(printed, true, StandardCharsets.UTF_8));
    cloud.start();
    fedId = cloud.startFederatedIdentity(443);
    cloud.startAmqp(5671);
  }

  /** Mounts and connects the service with the channels given beside its own, then sets up the cloud scheme's mappings. */
  CommandStation mount(BAbstractClientChannel... channels) throws Exception
  {
    ccs = new BCloudConnectionService();
    ccs.setPlatformType("NCS");
    BFederatedIdentityAuthenticator auth = new BFederatedIdentityAuthenticator();
    auth.setRegistrationHost("localhost");
    auth.setDeviceUuidDelay(BRelTime.make(100));
    ccs.getAuthenticators().add("FederatedIdentityAuthenticator", auth);
    BAmqpTransport amqp = new BAmqpTransport();
    amqp.setAuthenticatorId(auth.getAuthenticatorId());
    amqp.setConnectionInfoName("amqp");
    amqp.setConnectRetryInterval(BRelTime.make(300));
    ccs.getTransports().add("AmqpTransport", amqp);
    ccs.getTransports().add("HttpTransport", new BHttpTransport());
    ccs.getChannels().add("MessagingChannel", new BMessagingChannel());
    channel = new BCommandsChannel();
    channel.setCommands(new BNcsCommandContainer());
    ccs.getChannels().add("CommandsChannel", channel);
    for (BAbstractClientChannel c : channels) ccs.getChannels().add(c.getType().getTypeName(), c);
    BehindLicence.mount(home, ccs);
    Sys.getStation().setCategoryMask(BCategoryMask.make(1));
    assertTrue(BehindLicence.register(auth, fedId), printed());
    await("the AMQP connection", () -> amqp.isConnected());

    scheme = ((BAuthenticationService) Sys.getService(BAuthenticationService.TYPE)).getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class)[0];
    BJwksTrustMapping jwks = new BJwksTrustMapping();
    jwks.setAppId("cloud");
    jwks.setJwksEndpoint("https://localhost:" + cloud.getPort() + "/jwks");
    jwks.setExpectedJwtIssuer(CloudCommands.ISSUER);
    scheme.getTrustManager().add("cloud", jwks);
    scheme.getRoleMappings().atSteadyState();
    for (String role : new String[] { "CloudUser", "CloudOperator", "CloudAdmin" })
      scheme.getRoleMappings().add(role, new BRoleMapping(role, role));
    return this;
  }

  /** Sends the command with its params and options ("roles=CloudAdmin", "priority=0", ...); gives its message id. */
  String send(String commandId, String params, String... options)
  {
    Map<String, String> map = new HashMap<>();
    for (String o : options) map.put(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
    return cloud.getCommands().send(commandId, params, map);
  }

  /** Waits for the line of the message that starts with the word ("enqueued", "status", "result", "success", "error"); gives the rest. */
  String await(String messageId, String word) throws InterruptedException
  {
    await(word + " of " + messageId, () -> line(messageId, word) != null);
    return line(messageId, word);
  }

  /** The rest of the message's line that starts with the word, or null. */
  String line(String messageId, String word)
  {
    return cloud.getCommands().received(messageId).stream().filter(l -> l.startsWith(word + ' ')).map(l -> l.substring(word.length() + 1))
      .findFirst().orElse(null);
  }

  /** Sends the command and gives its answer, its "result" or "success". */
  String run(String commandId, String params, String... options) throws InterruptedException
  {
    String id = send(commandId, params, options);
    await("the answer to " + id, () -> line(id, "result") != null || line(id, "success") != null);
    return line(id, "result") != null ? line(id, "result") : line(id, "success");
  }

  void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException
  {
    assertTrue(BehindLicence.await(condition), "no " + what + "; the cloud printed:\n" + printed());
  }

  String printed() { return printed.toString(StandardCharsets.UTF_8); }

  void stop()
  {
    BehindLicence.stop();
    cloud.stop();
  }

  final CloudStandIn cloud;
  private final FederatedIdentityCloud fedId;
  BCloudConnectionService ccs;
  BCommandsChannel channel;
  BCloudAuthenticationScheme scheme;
  private final File home;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
}
