package com.tridium.cloudLink;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import com.tridium.cloudLink.auth.BFedIdAuthenticationState;
import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.auth.BPasswordAuthenticator;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.sys.station.Station;

import javax.baja.license.Feature;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import standin.cloud.FederatedIdentityCloud;

/**
 * Tries a CloudConnectionService behind the licence, as DESIGN.md says: the service is mounted in a
 * new station, the host's other services are started, and then, in the host's order, the step that
 * follows the licence check (serviceStarted), the start of the service's children and descendantsStarted.
 * The SMA expiration monitor, which checks the licence's maintenance date, is left unstarted with the
 * licence check.
 */
public final class BehindLicence
{
  /** Mounts the service; null mounts the one the station's saved config holds. */
  public static BCloudConnectionService mount(File home, BCloudConnectionService ccs) throws Exception
  {
    BStation station = Station.open(home);
    Station.installSecurityManager();
    if (ccs == null) ccs = (BCloudConnectionService) station.getServices().get("CloudConnectionService");
    else station.getServices().add("CloudConnectionService", ccs);
    for (BComponent service : station.getServices().getChildComponents())
      if (service != ccs) service.start();
    ccs.serviceStarted();
    for (BComponent child : ccs.getChildComponents())
      if (child != ccs.getSMAExpirationMonitor()) child.start();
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

  /**
   * Fills the service's limit table as its licence check does after the check, through its private
   * static checkLicense, with a feature made here holding the limits, e.g. "point.limit", "2",
   * "cloudId.limit", "none". The licence manager still refuses every feature.
   */
  public static void limits(String... keysAndValues) throws Exception
  {
    Properties p = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    clearLimits();
    Method check = BCloudConnectionService.class.getDeclaredMethod("checkLicense", Feature.class);
    check.setAccessible(true);
    check.invoke(null, new Feature()
    {
      public String getVendorName() { return "tridium"; }
      public String getFeatureName() { return "cloudLink"; }
      public boolean isExpired() { return false; }
      public void check() { }
      public long getExpiration() { return Long.MAX_VALUE; }
      public String[] list() { return p.stringPropertyNames().toArray(new String[0]); }
      public String get(String key) { return p.getProperty(key); }
      public String get(String key, String def) { return p.getProperty(key, def); }
      public boolean getb(String key, boolean def) { return Boolean.parseBoolean(p.getProperty(key, String.valueOf(def))); }
      public int geti(String key, int def) { return Integer.parseInt(p.getProperty(key, String.valueOf(def))); }
    });
  }

  /** Empties the limit table, which the service keeps for the whole program. */
  private static void clearLimits()
  {
    try
    {
      Field initialized = BCloudConnectionService.class.getDeclaredField("ccsLimitsInitialized");
      Field table = BCloudConnectionService.class.getDeclaredField("ccsLimits");
      initialized.setAccessible(true);
      table.setAccessible(true);
      ((AtomicBoolean) initialized.get(null)).set(false);
      ((Map<?, ?>) table.get(null)).clear();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Stops what mount started and empties the limit table. */
  public static void stop()
  {
    clearLimits();
    for (BComponent service : Sys.getStation().getServices().getChildComponents())
    {
      for (BComponent child : service.getChildComponents()) child.stop();
      service.stop();
    }
  }

  /**
   * Registers the mounted authenticator at the cloud stand-in's Federated Identity endpoints, as the person
   * entering its user code would; false when it did not become authenticated.
   */
  public static boolean register(BFederatedIdentityAuthenticator auth, FederatedIdentityCloud fedId) throws InterruptedException
  {
    auth.startRegistration();
    return await(() -> !auth.getUserCode().isEmpty()) && fedId.register(auth.getUserCode())
      && await(() -> auth.getAuthenticationState() == BFedIdAuthenticationState.authenticated);
  }

  /** Waits up to fifteen seconds for the condition; false when it did not come. */
  public static boolean await(BooleanSupplier condition) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(20))
      if (System.currentTimeMillis() > end) return false;
    return true;
  }

  private BehindLicence() { }
}
