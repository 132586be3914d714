// Stand-in for the Niagara framework's com.tridium.fox.sys.BFoxClientConnection: holds only what cloudLink calls.
package com.tridium.fox.sys;

import com.tridium.fox.session.FoxSession;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The client end of a fox connection: its websocket behaviour, the authentication scheme it logs in with, and its session. */
public class BFoxClientConnection extends BComponent
{
  public static final Property foxOverWebsocket = newProperty(0, BFoxClientWebsocketBehavior.DEFAULT, null);
  public static final Property authenticationScheme = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);
  @Override public Type getType() { return TYPE; }

  public BFoxClientWebsocketBehavior getFoxOverWebsocket() { return (BFoxClientWebsocketBehavior) get(foxOverWebsocket); }
  public String getAuthenticationScheme() { return getString(authenticationScheme); }

  public FoxSession getFoxSession() { return session; }

  private final FoxSession session = new FoxSession(this);
}
