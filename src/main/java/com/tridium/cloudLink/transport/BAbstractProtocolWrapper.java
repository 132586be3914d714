package com.tridium.cloudLink.transport;

import java.io.IOException;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class represents a protocol that wraps another transport.
 * Sending, the transport type and the ability to send are all
 * delegated to the wrapped transport, without altering the message
 * being sent.
 */
@NiagaraType
@NiagaraProperty(
  name = "transport",
  type = "BAbstractTransport",
  defaultValue = "new BNullTransport()",
  flags = 1
)
public abstract class BAbstractProtocolWrapper
  extends BAbstractTransport
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //region Property "transport"

  /**
   * Slot for the {@code transport} property.
   * @see #getTransport
   * @see #setTransport
   */
  @Generated
  public static final Property transport = newProperty(1, new BNullTransport(), null);

  /**
   * Get the {@code transport} property.
   * @see #transport
   */
  @Generated
  public BAbstractTransport getTransport() { return (BAbstractTransport)get(transport); }

  /**
   * Set the {@code transport} property.
   * @see #transport
   */
  @Generated
  public void setTransport(BAbstractTransport v) { set(transport, v, null); }

  //endregion Property "transport"

  //region Type

  @Generated
  @Override
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractProtocolWrapper.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getTransportType()
  {
    return getTransport().getTransportType();
  }

  @Override
  public void send(MessageWrapper<? extends IMessage> payload)
    throws IOException
  {
    getTransport().send(payload);
  }

  @Override
  public boolean canSend()
  {
    return getTransport().canSend();
  }
}
