// Stand-in for the Niagara framework's javax.baja.alarm.ext.BOutOfRangeAlarmExt: holds only what cloudLink's alarm jobs need.
package javax.baja.alarm.ext;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * The alarm extension of a numeric point: an offnormal alarm when the point's out goes above
 * highLimit or below lowLimit, and its return to normal when the out is back between them. The
 * alarms go to the alarm class that alarmSourceInfo names.
 */
public class BOutOfRangeAlarmExt extends BAlarmSourceExt
{
  public static final Property highLimit = newProperty(0, 100d, null);
  public static final Property lowLimit = newProperty(0, 0d, null);
  public static final Property alarmSourceInfo = newProperty(0, info(), null);

  public static final Type TYPE = Sys.loadType(BOutOfRangeAlarmExt.class);
  @Override public Type getType() { return TYPE; }

  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo) get(alarmSourceInfo); }

  @Override
  public void onExecute(BStatusValue out, Context cx)
  {
    if (!isRunning() || !(out instanceof BStatusNumeric)) return;
    double value = ((BStatusNumeric) out).getValue();
    boolean outOfRange = value > getDouble(highLimit) || value < getDouble(lowLimit);
    if (outOfRange && !offnormal) support().newOffnormalAlarm();
    else if (!outOfRange && offnormal) support().toNormal(cx);
    offnormal = outOfRange;
  }

  @Override
  public BBoolean ackAlarm(BAlarmRecord ackRequest) { return BBoolean.make(support().ackAlarm(ackRequest)); }

  private synchronized AlarmSupport support()
  {
    if (support == null) support = new AlarmSupport(this, getAlarmSourceInfo());
    return support;
  }

  private static BAlarmSourceInfo info()
  {
    BAlarmSourceInfo info = new BAlarmSourceInfo();
    info.setToOffnormalText(BFormat.make("Out of range"));
    info.setToNormalText(BFormat.make("Back in range"));
    return info;
  }

  private AlarmSupport support;
  private boolean offnormal;
}
