// Stand-in for the Niagara framework's javax.baja.schedule.BStringSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A weekly schedule of string values. */
public class BStringSchedule extends BWeeklySchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusString("", BStatus.nullStatus), null);

  public static final Type TYPE = Sys.loadType(BStringSchedule.class);
  @Override public Type getType() { return TYPE; }
}
