// Stand-in for the Niagara framework's javax.baja.alarm.BAlarmClassFolder: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A folder of alarm classes and recipients in the alarm service. */
public class BAlarmClassFolder extends BComponent
{
  public static final Type TYPE = Sys.loadType(BAlarmClassFolder.class);
  @Override public Type getType() { return TYPE; }
}
