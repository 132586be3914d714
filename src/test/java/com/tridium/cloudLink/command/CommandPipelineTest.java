package com.tridium.cloudLink.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commands from the cloud stand-in over AMQP: registration, the channel's pipeline, sign-in, mappings and the audit. */
class CommandPipelineTest
{
  @TempDir File home;
  private CommandStation station;

  @BeforeEach
  void mount() throws Exception
  {
    station = new CommandStation(home);
    station.mount();
  }

  @AfterEach
  void stop()
  {
    station.stop();
  }

  @Test
  void theCommandIdsReachTheCloudAndTheChannelIsRegistered() throws Exception
  {
    station.await("registered commands", () -> station.channel.isCommandsRegistered());
    assertTrue(station.printed().contains("commands registered: [\"readPoint\",\"listCommands\"]"), station.printed());
    String id = station.send("listCommands", "{}", "roles=CloudUser");
    assertEquals("100", station.await(id, "enqueued"));
    assertEquals("110", station.await(id, "status"));
    assertEquals("[{\"commandId\":\"readPoint\",\"enabled\":true},{\"commandId\":\"listCommands\",\"enabled\":true}]", station.await(id, "result"));
  }
}
