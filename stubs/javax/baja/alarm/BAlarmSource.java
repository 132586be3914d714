// Stand-in for the Niagara framework's javax.baja.alarm.BAlarmSource: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A source of open alarms in the alarm database: its ord list and its latest alarm. */
public class BAlarmSource extends BObject
{
  public BAlarmSource(BAlarmRecord currentAlarm) { this.currentAlarm = currentAlarm; }

  public BAlarmRecord getCurrentAlarm() { return currentAlarm; }
  public BOrdList getSourceOrdList() { return currentAlarm.getSource(); }

  public static final Type TYPE = Sys.loadType(BAlarmSource.class);
  @Override public Type getType() { return TYPE; }

  private final BAlarmRecord currentAlarm;
}
