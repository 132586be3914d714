// Stand-in for the Niagara framework's javax.baja.fox.authn.BFoxClientAuthnHandler: holds only what cloudLink calls.
package javax.baja.fox.authn;

import com.tridium.authn.AuthenticationClient;
import com.tridium.fox.session.FoxSession;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The client side of a fox login by one authentication scheme (an agent on the scheme's type). */
public abstract class BFoxClientAuthnHandler extends BObject
{
  public static final Type TYPE = Sys.loadType(BFoxClientAuthnHandler.class);
  @Override public Type getType() { return TYPE; }

  /** Runs the login on the session, asking the client for credentials. */
  public abstract void handleAuthentication(FoxSession session, AuthenticationClient authClient) throws Exception;

  /** Takes data the client has for the login (credentials). */
  public abstract void setData(BIObject data);
}
