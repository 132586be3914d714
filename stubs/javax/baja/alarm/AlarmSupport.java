// Stand-in for the Niagara framework's javax.baja.alarm.AlarmSupport: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

/**
 * Raises the alarms of an alarm source and keeps its open one: a new offnormal or fault alarm is
 * routed through the alarm service, toNormal() routes its return to normal, and ackAlarm() its
 * acknowledgement. An alarm stays open until it is both normal and acknowledged.
 */
public class AlarmSupport
{
  public AlarmSupport(BIAlarmSource source, BAlarmSourceInfo info)
  {
    this.source = source;
    this.info = info;
  }

  public BAlarmRecord newOffnormalAlarm() { return newOffnormalAlarm(info.makeAlarmData(BSourceState.offnormal)); }
  public BAlarmRecord newOffnormalAlarm(BFacets alarmData) { return newAlarm(BSourceState.offnormal, alarmData); }
  public BAlarmRecord newFaultAlarm() { return newFaultAlarm(info.makeAlarmData(BSourceState.fault)); }
  public BAlarmRecord newFaultAlarm(BFacets alarmData) { return newAlarm(BSourceState.fault, alarmData); }

  /** True when the source's alarm class needs alarms going to the state acknowledged. */
  public boolean isAckRequired(BSourceState state) { return service().lookupAlarmClass(info.getAlarmClass()).isAckRequired(state); }

  /** Routes the return to normal of the open alarm, if there is one. */
  public synchronized void toNormal(Context cx)
  {
    if (open == null || open.isNormal()) return;
    BAlarmRecord rec = current();
    BAbsTime now = BAbsTime.now();
    rec.setSourceState(BSourceState.normal);
    rec.setAlarmTransition(BSourceState.normal);
    rec.setNormalTime(now);
    rec.setLastUpdate(now);
    rec.setAlarmData(BFacets.make(rec.getAlarmData(), info.makeAlarmData(BSourceState.normal)));
    open = rec.isAcknowledged() ? null : rec;
    service().routeAlarm(rec);
  }

  /** Acknowledges the open alarm the request names (by uuid); false when there is none. */
  public synchronized boolean ackAlarm(BAlarmRecord ackRequest)
  {
    if (open == null || !open.getUuid().equals(ackRequest.getUuid())) return false;
    BAlarmRecord rec = current();
    BAbsTime now = BAbsTime.now();
    rec.setAckState(BAckState.acked);
    rec.setAckTime(now);
    rec.setUser(ackRequest.getUser());
    rec.setLastUpdate(now);
    open = rec.isNormal() ? null : rec;
    service().routeAlarm(rec);
    return true;
  }

  private synchronized BAlarmRecord newAlarm(BSourceState state, BFacets alarmData)
  {
    boolean ack = isAckRequired(state);
    BAbsTime now = BAbsTime.now();
    BAlarmRecord rec = new BAlarmRecord();
    rec.setTimestamp(now);
    rec.setUuid(BUuid.make());
    rec.setSource(BOrdList.make(((BComponent) source).getNavOrd()));
    rec.setAlarmClass(info.getAlarmClass());
    rec.setSourceState(state);
    rec.setAlarmTransition(state);
    rec.setAckRequired(ack);
    rec.setAckState(ack ? BAckState.unacked : BAckState.acked);
    rec.setAlarmData(alarmData);
    rec.setLastUpdate(now);
    open = rec;
    service().routeAlarm(rec);
    return rec;
  }

  /** The open alarm as the alarm database holds it (with what was written to it since), else as raised. */
  private BAlarmRecord current()
  {
    BAlarmRecord rec = service().getAlarmDb().get(open.getUuid().encodeToString());
    return rec != null ? rec : (BAlarmRecord) open.newCopy();
  }

  private static BAlarmService service() { return (BAlarmService) Sys.getService(BAlarmService.TYPE); }

  private final BIAlarmSource source;
  private final BAlarmSourceInfo info;
  private BAlarmRecord open;
}
