// Stand-in for the Niagara framework's javax.baja.alarm.BAlarmClass: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * A class of alarms, named by the alarm source info of its sources: which transitions need an
 * ack, and its alarm topic, fired with each of its alarms to the recipients linked to it.
 */
public class BAlarmClass extends BComponent
{
  /** The source states whose alarms need an ack, one bit (1 << ordinal) each. */
  public static final Property ackRequired = newProperty(0,
    1 << BSourceState.offnormal.getOrdinal() | 1 << BSourceState.fault.getOrdinal() | 1 << BSourceState.alert.getOrdinal(), null);
  public static final Topic alarm = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BAlarmClass.class);
  @Override public Type getType() { return TYPE; }

  public int getAckRequired() { return getInt(ackRequired); }
  public void setAckRequired(int v) { setInt(ackRequired, v, null); }

  public boolean isAckRequired(BSourceState state) { return (getAckRequired() & 1 << state.getOrdinal()) != 0; }

  /** Hands the alarm to the recipients linked to the alarm topic. */
  public void routeAlarm(BAlarmRecord record) { fire(alarm, record, null); }
}
