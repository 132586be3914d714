// Stand-in for the Niagara framework's javax.baja.security.BBlankAuthenticator: holds only what cloudLink calls.
package javax.baja.security;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The authenticator of schemes whose users keep nothing in the station (remote users). */
public final class BBlankAuthenticator extends BAbstractAuthenticator
{
  public static final Type TYPE = Sys.loadType(BBlankAuthenticator.class);
  @Override public Type getType() { return TYPE; }
}
