// Stand-in for the Niagara framework's type of the web service's httpsPort (named BServerPort here): holds only what cloudLink calls.
package javax.baja.web;

import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A port a server of the station listens on: port (0: any free one), and publicServerPort, the one it listens on while it runs. */
public class BServerPort extends BStruct
{
  public static final Property port = newProperty(0, 0, null);
  public static final Property publicServerPort = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);

  public static final Type TYPE = Sys.loadType(BServerPort.class);
  @Override public Type getType() { return TYPE; }

  public int getPort() { return getInt(port); }
  public int getPublicServerPort() { return getInt(publicServerPort); }
  void setPublicServerPort(int v) { setInt(publicServerPort, v, null); }
}
