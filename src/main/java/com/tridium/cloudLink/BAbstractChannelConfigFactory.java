package com.tridium.cloudLink;

import com.tridium.cloudLink.channel.BChannelConfig;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Makes the channel configs of one platform type; {@link BCloudConnectionService} finds the
 * concrete factories through the registry and keys them by platform type.
 */
@NiagaraType
public abstract class BAbstractChannelConfigFactory extends BObject
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractChannelConfigFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /** @return the platform type the factory serves */
  public abstract String getKey();

  /**
   * @param channelType the channel's type, such as "Messaging"
   * @return a new channel config for the channel
   */
  public abstract BChannelConfig getChannelConfig(String channelType);

  @Override
  public String toString() { return getKey(); }
}
