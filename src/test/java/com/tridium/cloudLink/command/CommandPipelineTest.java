package com.tridium.cloudLink.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.tridium.cloudLink.BehindLicence;
import com.tridium.cloudLink.audit.BCloudAuditRecord;
import com.tridium.cloudLink.queue.BInMemoryCommandQueue;
import com.tridium.cloudLink.security.BCertTrustMapping;
import com.tridium.cloudLink.security.BCloudUserMappings;
import com.tridium.cloudLink.security.BRoleMapping;
import com.tridium.cloudLink.security.BUserMapping;
import com.tridium.sys.station.Station;

import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.SlotPath;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.CloudCommands;
import standin.cloud.CloudStandIn;

/** Commands from the cloud stand-in over AMQP: registration, the channel's pipeline, sign-in, mappings and the audit. */
class CommandPipelineTest
{
  @TempDir File home;
  private CommandStation station;
  private static final Lexicon lex = Lexicon.make("cloudLink");

  @BeforeEach
  void mount() throws Exception
  {
    station = new CommandStation(home);
    station.mount();
    ((BCustomCommand) station.channel.getCommands().get("custom")).setCustomCommand(new BTestAction());
    BTestAction.latch = new CountDownLatch(1);
    BTestAction.running = new CountDownLatch(1);
  }

  @AfterEach
  void stop()
  {
    BTestAction.latch.countDown();
    station.stop();
  }

  /** A custom command action that echoes its arguments, throws for "fail" and waits for the latch for "block". */
  public static final class BTestAction extends BCustomCommandAction
  {
    static volatile CountDownLatch latch, running;

    @Override
    public Map<String, Object> execute(String messageId, Map<String, Object> arguments, Context cx) throws Exception
    {
      if (arguments.containsKey("fail")) throw new IllegalStateException("failed as asked");
      if (arguments.containsKey("block")) { running.countDown(); latch.await(); }
      return arguments;
    }

    public static final Type TYPE = Sys.loadType(BTestAction.class);
    @Override public Type getType() { return TYPE; }
  }

  /** The records of the station's cloud audit history: operation, user, cloud identity, command id and parameters. */
  private static List<String> audited()
  {
    HistoryDatabaseConnection db = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase().getDbConnection(null);
    BIHistory history = db.getHistory(BHistoryId.make(Sys.getStation().getStationName(), "CloudAuditHistory"));
    List<String> out = new ArrayList<>();
    for (TableCursor<BHistoryRecord> c = history == null ? null : db.timeQuery(history, null, null).cursor(); c != null && c.next(); )
    {
      BCloudAuditRecord r = (BCloudAuditRecord) c.get();
      out.add(String.join(" ", r.getOperation(), r.getStationUserName(), r.getCloudIdentity(), r.getOperationId(), r.getOperationParameters()));
    }
    return out;
  }

  @Test
  void registeredCommandIsAnswered100RunAnswered110AndAuditedAndTheAuditSurvivesARestart() throws Exception
  {
    station.await("registered commands", () -> station.channel.isCommandsRegistered());
    assertTrue(station.printed().contains("commands registered: [\"readPoint\",\"readPointInputs\",\"readPointInputProperties\",\"subscribePoint\","
      + "\"listPoints\",\"listCommands\",\"writePoint\",\"clearPoint\",\"invokeAction\",\"custom\",\"writeTag\",\"deleteTag\",\"writeTagGroup\","
      + "\"deleteTagGroup\",\"writeRelation\",\"deleteRelation\",\"ackAlarm\",\"writeAlarm\"]"), station.printed());
    String id = station.send("custom", "{\"echo\":\"hi\"}", "roles=CloudAdmin", "sub=alice", "name=Echo");
    assertEquals("100", station.await(id, "enqueued"));
    assertEquals("{\"echo\":\"hi\"}", station.await(id, "result"));
    assertEquals("110", station.await(id, "status"));
    List<String> audit = List.of("Echo cloudLink$3aalice$3aCloudAdmin alice custom {\"echo\":\"hi\"}");
    assertEquals(audit, audited());

    BehindLicence.stop();
    Station.open(home);
    assertEquals(audit, audited());
  }

  @Test
  void commandThatThrowsIsAnswered120AndOneThatOutlastsTheTimeout130() throws Exception
  {
    String failed = station.send("custom", "{\"fail\":true}", "roles=CloudAdmin");
    assertEquals("120", station.await(failed, "status"));
    assertNull(station.line(failed, "result"));

    station.channel.setCommandTimeout(BRelTime.make(300));
    String slow = station.send("custom", "{\"block\":true}", "roles=CloudAdmin");
    assertEquals("130", station.await(slow, "status"));
  }

  @Test
  void queuedCommandsRunByTheirQueuesPriorityAndAFullQueueAnswers140() throws Exception
  {
    BInMemoryCommandQueue urgent = new BInMemoryCommandQueue();
    urgent.setPriority(0);
    urgent.setMaxSize(1);
    station.channel.add("urgent", urgent);
    String blocking = station.send("custom", "{\"block\":1}", "roles=CloudAdmin");
    assertEquals("100", station.await(blocking, "enqueued"));
    assertTrue(BTestAction.running.await(10, TimeUnit.SECONDS));
    String low = station.send("custom", "{\"echo\":\"low\"}", "roles=CloudAdmin");
    String high = station.send("custom", "{\"echo\":\"high\"}", "roles=CloudAdmin", "priority=5");
    assertEquals("100", station.await(high, "enqueued"));
    String refused = station.send("custom", "{\"echo\":\"full\"}", "roles=CloudAdmin", "priority=5");
    assertEquals("140", station.await(refused, "enqueued"));
    assertEquals("100", station.await(low, "enqueued"));

    BTestAction.latch.countDown();
    assertEquals("110", station.await(low, "status"));
    assertEquals("110", station.await(high, "status"));
    assertNull(station.line(refused, "status"));
    List<String> audit = audited();
    assertEquals(3, audit.size(), audit.toString());
    assertTrue(audit.get(0).endsWith("{\"block\":1}") && audit.get(1).endsWith("\"high\"}") && audit.get(2).endsWith("\"low\"}"), audit.toString());
  }

  @Test
  void jwtsOfTrustedAppIdsSignInAsUsersOfTheirMappedRolesOrStationRole() throws Exception
  {
    BCertTrustMapping cert = new BCertTrustMapping();
    cert.setAppId("certApp");
    cert.setCertificateAlias(CloudStandIn.TRUST_ALIAS);
    cert.setExpectedJwtIssuer(CloudCommands.ISSUER);
    station.scheme.getTrustManager().add("certApp", cert);
    station.scheme.getRoleMappings().add("viewer", new BRoleMapping("viewer", "CloudUser"));

    station.run("listCommands", "{}", "roles=viewer,unknown", "sub=bob");
    station.run("listCommands", "{}", "stationrole=CloudOperator", "sub=carol");
    station.run("listCommands", "{}", "app=certApp", "alg=ES256", "roles=CloudAdmin", "sub=dave");
    assertEquals(List.of("listCommands cloudLink$3abob$3aCloudUser bob listCommands {}",
      "listCommands cloudLink$3acarol$3aCloudOperator carol listCommands {}",
      "listCommands cloudLink$3adave$3aCloudAdmin dave listCommands {}"), audited());
    // a CloudUser may not invoke the custom command
    assertEquals("120", station.await(station.send("custom", "{}", "roles=viewer"), "status"));
  }

  @Test
  void wrongAudienceExpiredTokenUnknownAppIdOrNoMatchingRoleIsRefusedAndNotRun() throws Exception
  {
    String failed = "Cloud user authentication failed";
    String[][] refusals = { { "aud=Other", failed + ": JWT verification failed" }, { "exp=-120", failed + ": JWT verification failed" },
      { "app=nobody", failed }, { "roles=Unmapped", lex.get("noRoleMatchError") } };
    for (String[] r : refusals)
    {
      String id = station.send("listCommands", "{}", r[0]);
      assertEquals(r[1], station.await(id, "error"), r[0]);
      assertNull(station.line(id, "enqueued"));
    }
    assertEquals(List.of(), audited());
  }

  @Test
  void withUserMappingsEnabledARequestWithoutJwtRunsAsTheMappedStationUser() throws Exception
  {
    BUser operator = new BUser();
    operator.set(BUser.authenticationSchemeName, BString.make(station.scheme.getName()));
    BUserService.getService().add("operator", operator);
    BCloudUserMappings mappings = station.scheme.getUserMappings();
    mappings.add("lan", new BUserMapping());
    ((BUserMapping) mappings.get("lan")).setUserName("operator");
    ((BUserMapping) mappings.get("lan")).setAppId("lan");
    String id = station.send("listCommands", "{}", "app=lan", "jwt=none");
    assertEquals("Cloud user mappings disabled", station.await(id, "error"));

    mappings.enableUserMappings();
    station.run("listCommands", "{}", "app=lan", "jwt=none");
    assertEquals(List.of("listCommands operator lan listCommands {}"), audited());
    mappings.disableUserMappings();
    assertEquals("Cloud user mappings disabled", station.await(station.send("listCommands", "{}", "app=lan", "jwt=none"), "error"));
  }

  @Test
  void standardRolesAreReassertedMappingsToUnknownRolesRefusedDuplicatesBlankedAndRemovalsAtOnce() throws Exception
  {
    BRoleService roles = BRoleService.getService();
    roles.remove("CloudOperator");
    station.scheme.getRoleMappings().atSteadyState();
    assertEquals("1=rwiRWI", roles.getRole("CloudOperator").getPermissions().encodeToString());
    assertEquals("1=rR", roles.getRole("CloudUser").getPermissions().encodeToString());
    assertEquals("1=rwiRWI;2=rwiRWI", roles.getRole("CloudAdmin").getPermissions().encodeToString());

    // a role is named as its users see it, not by its escaped slot name
    BRole viewer = new BRole();
    viewer.setPermissions((BPermissionsMap) BPermissionsMap.DEFAULT.decodeFromString("1=r"));
    roles.add(SlotPath.escape("Cloud Viewer"), viewer);
    BRoleMapping mapping = new BRoleMapping("viewer", "CloudUser");
    station.scheme.getRoleMappings().add("viewer", mapping);
    for (String role : new String[] { "NoSuchRole", SlotPath.escape("Cloud Viewer") })
    {
      LocalizableRuntimeException e = assertThrows(LocalizableRuntimeException.class, () -> mapping.set(BRoleMapping.stationRole, BString.make(role), Context.NULL));
      assertEquals(lex.getText("roleMapping.stationRole.invalid", new Object[] { role }), e.getMessage());
    }
    mapping.set(BRoleMapping.stationRole, BString.make("Cloud Viewer"), Context.NULL);
    station.run("listCommands", "{}", "roles=viewer", "sub=erin");
    assertEquals("listCommands cloudLink$3aerin$3aCloud$2420Viewer erin listCommands {}", audited().get(0));

    BRoleMapping duplicate = new BRoleMapping("viewer", "CloudOperator");
    station.scheme.getRoleMappings().add("duplicate", duplicate);
    assertEquals("", duplicate.getCloudRole());
    station.scheme.getUserMappings().add("a", new BUserMapping());
    station.scheme.getUserMappings().add("b", new BUserMapping());
    ((BUserMapping) station.scheme.getUserMappings().get("a")).setAppId("lan");
    ((BUserMapping) station.scheme.getUserMappings().get("b")).setAppId("lan");
    assertEquals("", ((BUserMapping) station.scheme.getUserMappings().get("b")).getAppId());

    station.scheme.getRoleMappings().remove("viewer");
    assertEquals(lex.get("noRoleMatchError"), station.await(station.send("listCommands", "{}", "roles=viewer"), "error"));
  }
}
