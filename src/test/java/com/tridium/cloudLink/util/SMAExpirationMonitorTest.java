package com.tridium.cloudLink.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.BehindLicence;
import com.tridium.sys.station.Station;

import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SMA expiration monitor, part of the service's licence check. */
class SMAExpirationMonitorTest
{
  @TempDir File home;

  @AfterEach
  void stop() { BehindLicence.stop(); }

  @Test
  void onTheUnlicensedServiceTheCheckDoesNothing() throws Exception
  {
    Station.open(home).startStation();
    BCloudConnectionService ccs = new BCloudConnectionService();
    Sys.getStation().getServices().add("CloudConnectionService", ccs);
    String unlicensed = ccs.getFaultCause();
    assertTrue(unlicensed.endsWith("is not licensed"), unlicensed);

    ccs.getSMAExpirationMonitor().checkMaintenanceExpiration();
    ccs.getSMAExpirationMonitor().setWarnBelow(45);
    assertEquals(unlicensed, ccs.getFaultCause());
  }

  @Test
  void behindTheLicenceARefusedMaintenanceGivesTheNoSmaFault() throws Exception
  {
    BCloudConnectionService ccs = BehindLicence.mount(home, new BCloudConnectionService());
    assertEquals("", ccs.getFaultCause());
    ccs.getSMAExpirationMonitor().start();
    String noSma = Lexicon.make("cloudLink").getText("noSma");
    for (long end = System.currentTimeMillis() + 10_000; !ccs.getFaultCause().equals(noSma) && System.currentTimeMillis() < end; ) Thread.sleep(20);
    assertEquals(noSma, ccs.getFaultCause());
    assertTrue(ccs.isFatalFault());
  }
}
