// Stand-in for the Niagara framework's javax.baja.schedule.BNumericSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A weekly schedule of numeric values. */
public class BNumericSchedule extends BWeeklySchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusNumeric(0, BStatus.nullStatus), null);

  public static final Type TYPE = Sys.loadType(BNumericSchedule.class);
  @Override public Type getType() { return TYPE; }
}
