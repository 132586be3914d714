package com.tridium.cloudLink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.tridium.sys.station.Station;

import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start, as a user runs it: a station read from its folder, driven by typed commands.
 */
class StationStartTest
{
  @TempDir File home;

  /** Starts the folder's station, runs the commands and stops it; returns what it printed. */
  private String run(String... commands) throws Exception
  {
    BStation station = Station.open(home);
    station.startStation();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8))
    {
      new Station().run(new BufferedReader(new StringReader(String.join("\n", commands) + "\nquit\n")), ps);
    }
    finally
    {
      station.stopStation();
    }
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void addedServiceIsRefusedItsLicenceAndShowsItsTree() throws Exception
  {
    String out = run("add /Services CloudConnectionService cloudLink:CloudConnectionService",
      "list /Services/CloudConnectionService");
    assertTrue(out.contains("status  baja:Status  {fault}"), out);
    assertTrue(out.contains("faultCause  baja:String  Cloud Connection Service at /Services/CloudConnectionService is not licensed"), out);
    for (String child : new String[] { "SMAExpirationMonitor  cloudLink:SMAExpirationMonitor",
      "cloudIdManager  cloudLink:CloudIdManager", "cloudAuditHistorySource  cloudLink:CloudAuditHistorySource",
      "authenticators  cloudLink:ClientAuthenticatorsFolder", "transports  cloudLink:TransportsFolder",
      "channels  cloudLink:ClientChannelsFolder" })
      assertTrue(out.contains(child), child);
  }

  @Test
  void platformTypeOnceSetIsRevertedAndComesBackAfterRestart() throws Exception
  {
    String out = run("add /Services CloudConnectionService cloudLink:CloudConnectionService",
      "set /Services/CloudConnectionService/platformType NCS",
      "set /Services/CloudConnectionService/platformType Forge",
      "get /Services/CloudConnectionService/platformType",
      "save");
    assertTrue(out.endsWith("NCS\nsaved\n"), out);

    out = run("get /Services/CloudConnectionService/platformType");
    assertEquals("NCS\n", out);
    assertEquals("cloudLink:CloudConnectionService", Sys.getStation().getServices().get("CloudConnectionService").getType().toString());
  }
}
