// Stand-in for the Niagara framework's javax.baja.driver.BDeviceNetwork: holds only what cloudLink calls.
package javax.baja.driver;

import java.util.ArrayList;
import java.util.List;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A driver network: the devices below it, directly or in folders. */
public abstract class BDeviceNetwork extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property enabled = newProperty(0, true, null);

  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);
  @Override public Type getType() { return TYPE; }

  public BStatus getStatus() { return (BStatus) get(status); }
  public boolean getEnabled() { return getBoolean(enabled); }

  public BDevice[] getDevices()
  {
    List<BDevice> out = new ArrayList<>();
    collect(this, out);
    return out.toArray(new BDevice[0]);
  }

  private static void collect(BComponent c, List<BDevice> out)
  {
    for (BComponent child : c.getChildComponents())
    {
      if (child instanceof BDevice) out.add((BDevice) child);
      else if (!(child instanceof BDeviceNetwork)) collect(child, out);
    }
  }
}
