// Stand-in for the Niagara framework's javax.baja.naming.BIpHost: holds only what cloudLink calls.
package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A host reached by IP name or address. */
public class BIpHost extends BHost
{
  public BIpHost(String hostname) { this.hostname = hostname; }

  @Override public String getHostname() { return hostname; }
  @Override public String toString() { return "ip:" + hostname; }

  public static final Type TYPE = Sys.loadType(BIpHost.class);
  @Override public Type getType() { return TYPE; }
  private final String hostname;
}
