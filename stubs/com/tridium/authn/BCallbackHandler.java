// Stand-in for the Niagara framework's com.tridium.authn.BCallbackHandler: holds only what cloudLink calls.
package com.tridium.authn;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.CallbackHandler;

/** Gives an authentication scheme's login modules the credentials of one login (an agent on the scheme's type). */
public abstract class BCallbackHandler extends BObject implements CallbackHandler
{
  public static final Type TYPE = Sys.loadType(BCallbackHandler.class);
  @Override public Type getType() { return TYPE; }
}
