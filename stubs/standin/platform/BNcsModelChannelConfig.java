// Stand-in for the product's NCS platform module (not available): its config of the model channel.
package standin.platform;

import com.tridium.cloudLink.channel.BAbstractModelChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.msg.IGetModelIngestionStatusHandler;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.ISendModelOpenHandler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The model channel's config of platformType NCS: a transport config per operation, named by its id. */
public class BNcsModelChannelConfig extends BAbstractModelChannelConfig
{
  /** The operations of the model channel. */
  static final String[] OPERATIONS = { ISendModelOpenHandler.getOperationId(), ISendModelEntitiesHandler.getOperationId(),
    ISendModelCloseHandler.getOperationId(), IGetModelIngestionStatusHandler.getOperationId() };

  public BNcsModelChannelConfig() { }

  public BNcsModelChannelConfig(String transportType, String authenticatorId)
  {
    for (String operationId : OPERATIONS) add(operationId, new BTransportConfig(transportType, authenticatorId));
  }

  @Override
  public String getPlatformType() { return BNcsChannelConfigFactory.NCS; }

  public static final Type TYPE = Sys.loadType(BNcsModelChannelConfig.class);
  @Override public Type getType() { return TYPE; }
}
