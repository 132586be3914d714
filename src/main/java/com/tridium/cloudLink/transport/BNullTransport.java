package com.tridium.cloudLink.transport;

import java.io.IOException;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNullTransport is a do nothing place holder transport.
 */
@NiagaraType
public class BNullTransport extends BAbstractTransport
{
  /*-  Metadata -*/

  /*-  Overrides -*/

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BNullTransport.class);

  @Override
  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  @Override
  public String getTransportType() { return null; }

  @Override
  public void send(MessageWrapper<? extends IMessage> payload) throws IOException
  {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Can send will always be false for null transports
   * @return false
   */
  @Override
  public boolean canSend() { return false;}
}
