// Stand-in for the Niagara framework's com.tridium.fox.sys.BFoxClientWebsocketBehavior: holds only what cloudLink calls.
package com.tridium.fox.sys;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Whether a fox client connection runs over a websocket. */
public final class BFoxClientWebsocketBehavior extends BFrozenEnum
{
  public static final int DO_NOT_USE_WEBSOCKET = 0;
  public static final int USE_WEBSOCKET_ONLY = 1;

  public static final BFoxClientWebsocketBehavior doNotUseWebsocket = new BFoxClientWebsocketBehavior(DO_NOT_USE_WEBSOCKET);
  public static final BFoxClientWebsocketBehavior useWebsocketOnly = new BFoxClientWebsocketBehavior(USE_WEBSOCKET_ONLY);

  public static BFoxClientWebsocketBehavior make(int ordinal)
  {
    return (BFoxClientWebsocketBehavior) doNotUseWebsocket.getRange().get(ordinal, false);
  }

  public static BFoxClientWebsocketBehavior make(String name)
  {
    return (BFoxClientWebsocketBehavior) doNotUseWebsocket.getRange().get(name);
  }

  private BFoxClientWebsocketBehavior(int ordinal) { super(ordinal); }

  public static final BFoxClientWebsocketBehavior DEFAULT = doNotUseWebsocket;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientWebsocketBehavior.class);
}
