// Stand-in for the Niagara framework's javax.baja.alarm.BAlarmRecipient: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A receiver of alarms: an alarm class's alarm topic, linked to routeAlarm, hands them to handleAlarm. */
public abstract class BAlarmRecipient extends BComponent
{
  public static final Action routeAlarm = newAction(0, new BAlarmRecord(), null);

  public static final Type TYPE = Sys.loadType(BAlarmRecipient.class);
  @Override public Type getType() { return TYPE; }

  public void doRouteAlarm(BAlarmRecord record) { handleAlarm(record); }

  public abstract void handleAlarm(BAlarmRecord record);
}
