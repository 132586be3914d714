// Stand-in for the Niagara framework's com.tridium.authn.BAuthenticationSchemeFolder: holds only what cloudLink calls.
package com.tridium.authn;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The AuthenticationService's folder of schemes; it holds only schemes. */
public final class BAuthenticationSchemeFolder extends BComponent
{
  public static final Type TYPE = Sys.loadType(BAuthenticationSchemeFolder.class);
  @Override public Type getType() { return TYPE; }

  @Override public boolean isChildLegal(BComponent child) { return child instanceof BAuthenticationScheme; }
}
