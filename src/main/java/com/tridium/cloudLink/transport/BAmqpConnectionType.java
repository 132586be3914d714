/*
 * Frozen Niagara enum for the two AMQP connection kinds: amqpWs at ordinal 0 and amqp at ordinal
 * 1. amqpWs is DEFAULT. make turns an ordinal or tag into the shared instance, and getDisplayTag
 * swaps the raw tag for a readable label.
 */
package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents the possible connection types of an AMQP connection.
 *
 */
@NiagaraEnum (
  range = {
    @Range("amqpWs"),
    @Range("amqp")
  }
)
@NiagaraType
public final class BAmqpConnectionType
  extends BFrozenEnum
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int AMQP_WS = 0;
  public static final int AMQP = 1;

  public static final BAmqpConnectionType amqpWs = new BAmqpConnectionType(AMQP_WS);
  public static final BAmqpConnectionType amqp = new BAmqpConnectionType(AMQP);

  public static BAmqpConnectionType make(int ordinal)
  {
    return (BAmqpConnectionType)amqpWs.getRange().get(ordinal, false);
  }

  public static BAmqpConnectionType make(String tag)
  {
    return (BAmqpConnectionType)amqpWs.getRange().get(tag);
  }

  private BAmqpConnectionType(int ordinal)
  {
    super(ordinal);
  }

  // BAmqpTransport checks whether its connectionType equals amqpWs to decide if the AmqpClient it
  // creates uses WebSocket.
  public static final BAmqpConnectionType DEFAULT = amqpWs;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAmqpConnectionType.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getDisplayTag(Context cx) {
    // Ordinal 1 gives "AMQP". Ordinal 0 and any other ordinal fall through to "AMQP WebSocket", so
    // a label is always returned.
    switch (this.getOrdinal()) {
      case BAmqpConnectionType.AMQP:
        return "AMQP";
      case BAmqpConnectionType.AMQP_WS:
      default:
        return "AMQP WebSocket";
    }
  }
}
