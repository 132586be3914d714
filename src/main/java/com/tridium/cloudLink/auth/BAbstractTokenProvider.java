package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.channel.BMessagingChannel;

import java.util.Optional;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BAbstractTokenProvider 
  extends BComponent
{
  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractTokenProvider.class);
  
  //endregion Type

  public abstract Optional<String> getToken(BMessagingChannel requester);

  public abstract boolean canAuthenticate();
}
