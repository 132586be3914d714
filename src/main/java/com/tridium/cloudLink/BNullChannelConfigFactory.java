package com.tridium.cloudLink;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BNullChannelConfig;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The channel config factory used when no platform module serves the platform type:
 * every channel gets a {@link BNullChannelConfig}.
 */
@NiagaraType
public final class BNullChannelConfigFactory extends BAbstractChannelConfigFactory
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BNullChannelConfigFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BNullChannelConfigFactory INSTANCE = new BNullChannelConfigFactory();

  private BNullChannelConfigFactory() {}

  @Override
  public String getKey() { return "NONE"; }

  @Override
  public BChannelConfig getChannelConfig(String channelType) { return new BNullChannelConfig(); }
}
