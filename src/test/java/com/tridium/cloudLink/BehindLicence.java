package com.tridium.cloudLink;

import java.io.File;

import com.tridium.cloudLink.auth.BPasswordAuthenticator;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.sys.station.Station;

import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/**
 * Tries a CloudConnectionService behind the licence, as DESIGN.md says: the service is mounted in a
 * new station, the host's other services and the service's children are started, and then the steps
 * that follow the licence check (serviceStarted, descendantsStarted) are called. The SMA expiration
 * monitor, which checks the licence's maintenance date, is left unstarted with the licence check.
 */
public final class BehindLicence
{
  public static BCloudConnectionService mount(File home, BCloudConnectionService ccs) throws Exception
  {
    BStation station = Station.open(home);
    Station.installSecurityManager();
    station.getServices().add("CloudConnectionService", ccs);
    for (BComponent service : station.getServices().getChildComponents())
      if (service != ccs) service.start();
    for (BComponent child : ccs.getChildComponents())
      if (child != ccs.getSMAExpirationMonitor()) child.start();
    ccs.serviceStarted();
    ccs.descendantsStarted();
    return ccs;
  }

  /**
   * Mounts a service of platformType NCS holding a password authenticator for that endPoint, an HTTP
   * transport and the channels, each named by its type.
   */
  public static BCloudConnectionService mountNcs(File home, String endPoint, BAbstractClientChannel... channels) throws Exception
  {
    BCloudConnectionService ccs = ncs(endPoint);
    ccs.getTransports().add("HttpTransport", new BHttpTransport());
    for (BAbstractClientChannel channel : channels) ccs.getChannels().add(channel.getType().getTypeName(), channel);
    return mount(home, ccs);
  }

  /** An unmounted service of platformType NCS holding a password authenticator for that endPoint. */
  public static BCloudConnectionService ncs(String endPoint)
  {
    BCloudConnectionService ccs = new BCloudConnectionService();
    ccs.setPlatformType("NCS");
    BPasswordAuthenticator auth = new BPasswordAuthenticator();
    auth.getUsernameAndPassword().setUsername("station");
    auth.getUsernameAndPassword().setPassword(BPassword.make("secret"));
    auth.setEndPoint(endPoint);
    ccs.getAuthenticators().add("PasswordAuthenticator", auth);
    return ccs;
  }

  /** Stops what mount started. */
  public static void stop()
  {
    for (BComponent service : Sys.getStation().getServices().getChildComponents())
    {
      for (BComponent child : service.getChildComponents()) child.stop();
      service.stop();
    }
  }

  private BehindLicence() { }
}
