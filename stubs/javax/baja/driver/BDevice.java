// Stand-in for the Niagara framework's javax.baja.driver.BDevice: holds only what cloudLink calls.
package javax.baja.driver;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A device of a driver network, holding its points and history imports. */
public abstract class BDevice extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public static final Type TYPE = Sys.loadType(BDevice.class);
  @Override public Type getType() { return TYPE; }

  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public String getFaultCause() { return getString(faultCause); }

  public boolean isDisabled() { return !getEnabled() || getStatus().isDisabled(); }
  public boolean isDown() { return getStatus().isDown(); }
  public boolean isFault() { return getStatus().isFault(); }
}
