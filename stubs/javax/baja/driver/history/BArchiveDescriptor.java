// Stand-in for the Niagara framework's javax.baja.driver.history.BArchiveDescriptor: holds only what cloudLink calls.
package javax.baja.driver.history;

import javax.baja.driver.BDevice;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.history.BHistoryId;
import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A descriptor that copies one history between the station and a device. */
public abstract class BArchiveDescriptor extends BAbstractDescriptor
{
  public static final Property historyId = newProperty(0, BHistoryId.NULL, null);

  public static final Type TYPE = Sys.loadType(BArchiveDescriptor.class);
  @Override public Type getType() { return TYPE; }

  public BHistoryId getHistoryId() { return (BHistoryId) get(historyId); }

  /** The device above the descriptor, or null. */
  public BDevice getDevice()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent()) if (c instanceof BDevice) return (BDevice) c;
    return null;
  }
}
