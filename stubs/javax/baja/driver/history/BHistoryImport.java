// Stand-in for the Niagara framework's javax.baja.driver.history.BHistoryImport: holds only what cloudLink calls.
package javax.baja.driver.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A descriptor that imports a device's history into the station. */
public abstract class BHistoryImport extends BArchiveDescriptor
{
  public static final Type TYPE = Sys.loadType(BHistoryImport.class);
  @Override public Type getType() { return TYPE; }

  /** Imports the device's history into the station's history database. */
  @Override public abstract void doExecute();
}
