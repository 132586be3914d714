// Stand-in for the product's NCS platform module (not available): its config of the channels other than messaging.
package standin.platform;

import com.tridium.cloudLink.channel.BMultiTransportChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A channel config of platformType NCS: one transport config per operation the channel sends,
 * each a property named by the operation id.
 */
public class BNcsChannelConfig extends BMultiTransportChannelConfig
{
  public BNcsChannelConfig() { }

  public BNcsChannelConfig(String transportType, String authenticatorId, String... operationIds)
  {
    for (String operationId : operationIds) add(operationId, new BTransportConfig(transportType, authenticatorId));
  }

  @Override
  public String getPlatformType() { return BNcsChannelConfigFactory.NCS; }

  public static final Type TYPE = Sys.loadType(BNcsChannelConfig.class);
  @Override public Type getType() { return TYPE; }
}
