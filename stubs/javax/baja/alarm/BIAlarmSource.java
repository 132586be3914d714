// Stand-in for the Niagara framework's javax.baja.alarm.BIAlarmSource: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A component that raises alarms; the alarm service hands it the acks of its alarms. */
public interface BIAlarmSource extends BInterface
{
  /** Acknowledges the alarm; true when it was acknowledged. */
  BBoolean ackAlarm(BAlarmRecord ackRequest);

  /** The ackAlarm action's work; a source that does not implement it acknowledges nothing. */
  default BBoolean doAckAlarm(BAlarmRecord ackRequest) { return BBoolean.FALSE; }

  Type TYPE = Sys.loadType(BIAlarmSource.class);
}
