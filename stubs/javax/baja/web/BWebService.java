// Stand-in for the Niagara framework's javax.baja.web.BWebService: holds only what cloudLink calls.
package javax.baja.web;

import com.tridium.security.BServerCertificateHealth;
import com.tridium.web.BHostHeaderValidationSettings;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's web service: its web server, started once the station has started and while the
 * service is enabled, at httpsPort, answering the hosts of hostHeaderValidationSettings, presenting the
 * certificate that serverCertificateHealth names.
 */
public class BWebService extends BAbstractService
{
  public static final Property httpsPort = newProperty(0, new BServerPort(), null);
  public static final Property hostHeaderValidationSettings = newProperty(0, new BHostHeaderValidationSettings(), null);
  public static final Property serverCertificateHealth = newProperty(Flags.READONLY, new BServerCertificateHealth(), null);
  public static final Property webServer = newProperty(0, new BWebServer(), null);

  public static final Type TYPE = Sys.loadType(BWebService.class);
  @Override public Type getType() { return TYPE; }

  public BServerPort getHttpsPort() { return (BServerPort) get(httpsPort); }
  public BHostHeaderValidationSettings getHostHeaderValidationSettings() { return (BHostHeaderValidationSettings) get(hostHeaderValidationSettings); }
  public BServerCertificateHealth getServerCertificateHealth() { return (BServerCertificateHealth) get(serverCertificateHealth); }
  public BWebServer getWebServer() { return (BWebServer) get(webServer); }

  @Override
  public void stationStarted()
  {
    if (getEnabled()) getWebServer().post(true);
  }

  /** Enabling the service starts its web server, disabling it stops it. */
  @Override
  public void changed(Property p, Context cx)
  {
    if (p == enabled) getWebServer().post(getEnabled());
  }

  @Override
  public void stopped() { getWebServer().stopServer(); }
}
