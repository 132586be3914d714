// Stand-in for the Niagara framework's com.tridium.alarm.ack.BAlarmAcknowledger: holds only what cloudLink calls.
package com.tridium.alarm.ack;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * Acknowledges alarms by uuid for a user, through the alarm service, which hands each ack to the
 * alarm's source; with ackAlarmsFromSameSource the other open alarms of that source too. Each
 * alarm that is not acknowledged counts in totalAlarmAckedFailures.
 */
public class BAlarmAcknowledger extends BComponent
{
  public static final Property ackAlarmsFromSameSource = newProperty(0, true, null);
  public static final Property totalAlarmAckedFailures = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);

  public static final Type TYPE = Sys.loadType(BAlarmAcknowledger.class);
  @Override public Type getType() { return TYPE; }

  public boolean getAckAlarmsFromSameSource() { return getBoolean(ackAlarmsFromSameSource); }
  public void setAckAlarmsFromSameSource(boolean v) { setBoolean(ackAlarmsFromSameSource, v, null); }
  public int getTotalAlarmAckedFailures() { return getInt(totalAlarmAckedFailures); }

  protected void ackAlarm(BUuid uuid, String userName)
  {
    BAlarmService service = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    List<BAlarmRecord> alarms = new ArrayList<>();
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      BAlarmRecord alarm = conn.getRecord(uuid);
      if (alarm == null) throw new IllegalArgumentException("No alarm " + uuid);
      alarms.add(alarm);
      if (getAckAlarmsFromSameSource())
        for (BAlarmRecord other : conn.getOpenAlarmsForSource(alarm.getSource()))
          if (!other.getUuid().equals(uuid)) alarms.add(other);
      for (BAlarmRecord request : alarms)
      {
        request.setUser(userName);
        if (!service.ackAlarm(request)) fail(uuid, null);
      }
    }
    catch (Exception e)
    {
      fail(uuid, e);
    }
  }

  private synchronized void fail(BUuid uuid, Exception e)
  {
    log.log(Level.INFO, "Cannot acknowledge alarm " + uuid, e);
    setInt(totalAlarmAckedFailures, getTotalAlarmAckedFailures() + 1, null);
  }

  private static final Logger log = Logger.getLogger("alarm");
}
