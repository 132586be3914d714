// Stand-in for the Niagara framework's javax.baja.schedule.BEnumSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A weekly schedule of enum values. */
public class BEnumSchedule extends BWeeklySchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);

  public static final Type TYPE = Sys.loadType(BEnumSchedule.class);
  @Override public Type getType() { return TYPE; }
}
