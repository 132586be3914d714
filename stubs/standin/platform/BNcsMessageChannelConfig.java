// Stand-in for the product's NCS platform module (not available): its config of the messaging channel.
package standin.platform;

import com.tridium.cloudLink.channel.BMessageChannelConfig;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The messaging channel's config of platformType NCS: a transport config per transport, made by configureTransports. */
public class BNcsMessageChannelConfig extends BMessageChannelConfig
{
  @Override
  public String getPlatformType() { return BNcsChannelConfigFactory.NCS; }

  public static final Type TYPE = Sys.loadType(BNcsMessageChannelConfig.class);
  @Override public Type getType() { return TYPE; }
}
