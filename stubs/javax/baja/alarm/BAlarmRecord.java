// Stand-in for the Niagara framework's javax.baja.alarm.BAlarmRecord: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * One alarm: when and where it was raised, its source state and ack state, its alarm class and
 * the alarm data (sourceName, msgText, ...).
 */
public class BAlarmRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public static final Property uuid = newProperty(0, BUuid.DEFAULT, null);
  public static final Property sourceState = newProperty(0, BSourceState.normal, null);
  public static final Property ackState = newProperty(0, BAckState.acked, null);
  public static final Property ackRequired = newProperty(0, false, null);
  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public static final Property alarmClass = newProperty(0, "", null);
  public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property user = newProperty(0, "", null);
  public static final Property alarmData = newProperty(0, BFacets.NULL, null);
  public static final Property alarmTransition = newProperty(0, BSourceState.normal, null);
  public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);

  /** The alarm data key of the alarm's message. */
  public static final String MSG_TEXT = "msgText";

  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);
  @Override public Type getType() { return TYPE; }

  public BAlarmRecord() { }

  public BAbsTime getTimestamp() { return (BAbsTime) get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }
  public BUuid getUuid() { return (BUuid) get(uuid); }
  public void setUuid(BUuid v) { set(uuid, v, null); }
  public BSourceState getSourceState() { return (BSourceState) get(sourceState); }
  public void setSourceState(BSourceState v) { set(sourceState, v, null); }
  public BAckState getAckState() { return (BAckState) get(ackState); }
  public void setAckState(BAckState v) { set(ackState, v, null); }
  public boolean getAckRequired() { return getBoolean(ackRequired); }
  public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }
  public BOrdList getSource() { return (BOrdList) get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }
  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }
  public String getUser() { return getString(user); }
  public void setUser(String v) { setString(user, v, null); }
  public BFacets getAlarmData() { return (BFacets) get(alarmData); }
  public void setAlarmData(BFacets v) { set(alarmData, v, null); }
  public void setAlarmTransition(BSourceState v) { set(alarmTransition, v, null); }
  public BAbsTime getLastUpdate() { return (BAbsTime) get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  public boolean isAcknowledged() { return getAckState() == BAckState.acked; }
  public boolean isNormal() { return getSourceState() == BSourceState.normal; }

  @Override
  public String toString()
  {
    return getAlarmClass() + ' ' + getSourceState() + ' ' + getAckState() + ' ' + getSource() + ' ' + getAlarmData();
  }
}
