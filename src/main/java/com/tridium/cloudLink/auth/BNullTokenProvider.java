package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.channel.BMessagingChannel;

import java.util.Optional;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Null bearer token provider, denotes no token will be used.
 *
 */
@NiagaraType
public class BNullTokenProvider
  extends BAbstractTokenProvider
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BNullTokenProvider.class);

/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  @Override
  public Optional<String> getToken(BMessagingChannel messagingChannel)
  {
    return Optional.empty();
  }

  @Override
  public boolean canAuthenticate()
  {
    return false;
  }
}
