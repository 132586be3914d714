// Stand-in for the product's NCS platform module (not available): its config of the alarms channel.
package standin.platform;

import com.tridium.cloudLink.channel.BICountingAlarmChannelConfig;
import com.tridium.cloudLink.msg.ISendAlarmHandler;
import com.tridium.cloudLink.msg.ISendEventHandler;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The alarms channel's config of platformType NCS: a transport config for the alarms and one for
 * the alarm counts, sent as events every alarmCountPeriod (0: none), the last at lastAlarmCountTimestamp.
 */
public class BNcsAlarmChannelConfig extends BNcsChannelConfig implements BICountingAlarmChannelConfig
{
  /** The operations of the alarms channel. */
  static final String[] OPERATIONS = { ISendAlarmHandler.getOperationId(), ISendEventHandler.getOperationId() };

  public static final Property alarmCountPeriod = newProperty(0, BRelTime.makeMinutes(5), null);
  public static final Property lastAlarmCountTimestamp = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  public BNcsAlarmChannelConfig() { }

  public BNcsAlarmChannelConfig(String transportType, String authenticatorId)
  {
    super(transportType, authenticatorId, OPERATIONS);
  }

  @Override public BRelTime getAlarmCountPeriod() { return (BRelTime) get(alarmCountPeriod); }
  public void setAlarmCountPeriod(BRelTime v) { set(alarmCountPeriod, v, null); }
  @Override public BAbsTime getLastAlarmCountTimestamp() { return (BAbsTime) get(lastAlarmCountTimestamp); }
  @Override public void setLastAlarmCountTimestamp(BAbsTime v) { set(lastAlarmCountTimestamp, v, null); }

  public static final Type TYPE = Sys.loadType(BNcsAlarmChannelConfig.class);
  @Override public Type getType() { return TYPE; }
}
