// Stand-in for the Niagara framework's javax.baja.schedule.BBooleanSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A weekly schedule of boolean values. */
public class BBooleanSchedule extends BWeeklySchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);

  public static final Type TYPE = Sys.loadType(BBooleanSchedule.class);
  @Override public Type getType() { return TYPE; }
}
