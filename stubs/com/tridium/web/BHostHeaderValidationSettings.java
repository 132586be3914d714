// Stand-in for the Niagara framework's com.tridium.web.BHostHeaderValidationSettings: holds only what cloudLink calls.
package com.tridium.web;

import java.util.Arrays;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The host names the station's web server answers to: validHostHeaders, separated by commas; when it names none, any host. */
public class BHostHeaderValidationSettings extends BStruct
{
  public static final Property validHostHeaders = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BHostHeaderValidationSettings.class);
  @Override public Type getType() { return TYPE; }

  public String getValidHostHeaders() { return getString(validHostHeaders); }
  public void setValidHostHeaders(String v) { setString(validHostHeaders, v, null); }

  /** Whether a request naming that host (its Host header, less the port) is answered. */
  public boolean isValid(String host)
  {
    String[] hosts = getValidHostHeaders().trim().split("\\s*,\\s*");
    return hosts[0].isEmpty() || Arrays.stream(hosts).anyMatch(h -> h.equalsIgnoreCase(host));
  }
}
