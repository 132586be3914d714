// Stand-in for the product's NCS platform module (not available): its channel config factory for platformType NCS.
package standin.platform;

import com.tridium.cloudLink.BAbstractChannelConfigFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BNullChannelConfig;
import com.tridium.cloudLink.msg.ICommandResponseHandler;
import com.tridium.cloudLink.msg.IRegisterCommandsHandler;
import com.tridium.cloudLink.msg.ISendHealthStatusHandler;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.msg.ISendSystemInfoHandler;
import java.util.Map;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Makes the channel configs of platformType NCS: the messaging channel gets a
 * {@link BNcsMessageChannelConfig}, the other channels a {@link BNcsChannelConfig} with one transport
 * config per operation they send, bound to the service's first transport and authenticator.
 */
public final class BNcsChannelConfigFactory extends BAbstractChannelConfigFactory
{
  public static final String NCS = "NCS";

  @Override
  public String getKey() { return NCS; }

  @Override
  public BChannelConfig getChannelConfig(String channelType)
  {
    BCloudConnectionService ccs = (BCloudConnectionService) Sys.findService(BCloudConnectionService.TYPE).orElse(null);
    String authenticatorId = ccs == null || ccs.getAuthenticators().getAuthenticators().isEmpty() ? ""
      : ccs.getAuthenticators().getAuthenticators().get(0).getAuthenticatorId();
    if (channelType.equals("Messaging"))
    {
      BNcsMessageChannelConfig config = new BNcsMessageChannelConfig();
      config.setAuthenticatorId(authenticatorId);
      return config;
    }
    String[] operations = OPERATIONS.get(channelType);
    if (operations == null) return new BNullChannelConfig();
    String transportType = ccs == null || ccs.getTransports().getTransports().isEmpty() ? "HTTP"
      : ccs.getTransports().getTransports().get(0).getTransportType();
    if (channelType.equals("History")) return new BNcsHistoryChannelConfig(transportType, authenticatorId);
    if (channelType.equals("Model")) return new BNcsModelChannelConfig(transportType, authenticatorId);
    if (channelType.equals("Backup")) return new BNcsBackupChannelConfig(transportType, authenticatorId);
    if (channelType.equals("Schedule")) return new BNcsScheduleChannelConfig(transportType, authenticatorId);
    if (channelType.equals("Alarm")) return new BNcsAlarmChannelConfig(transportType, authenticatorId);
    return new BNcsChannelConfig(transportType, authenticatorId, operations);
  }

  /** The operations each channel type sends. */
  private static final Map<String, String[]> OPERATIONS = Map.of(
    "Heartbeat", new String[] { ISendHeartbeatHandler.getOperationId(), ISendHealthStatusHandler.getOperationId(), ISendSystemInfoHandler.getOperationId() },
    "Event", new String[] { "sendEvent" },
    "Command", new String[] { IRegisterCommandsHandler.getOperationId(), ICommandResponseHandler.getOperationId(), "sendEvent" },
    "Point", new String[] { ISendPointValuesHandler.getOperationId() },
    "Schedule", new String[] { "exportSchedule" },
    "History", BNcsHistoryChannelConfig.OPERATIONS,
    "Model", BNcsModelChannelConfig.OPERATIONS,
    "Backup", BNcsBackupChannelConfig.OPERATIONS,
    "Alarm", BNcsAlarmChannelConfig.OPERATIONS);

  public static final Type TYPE = Sys.loadType(BNcsChannelConfigFactory.class);
  @Override public Type getType() { return TYPE; }
}
