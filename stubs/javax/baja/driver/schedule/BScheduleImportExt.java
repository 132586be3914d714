// Stand-in for the Niagara framework's javax.baja.driver.schedule.BScheduleImportExt: holds only what cloudLink calls.
package javax.baja.driver.schedule;

import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The extension of a schedule that imports it from a device. */
public abstract class BScheduleImportExt extends BAbstractDescriptor
{
  public static final Type TYPE = Sys.loadType(BScheduleImportExt.class);
  @Override public Type getType() { return TYPE; }
}
