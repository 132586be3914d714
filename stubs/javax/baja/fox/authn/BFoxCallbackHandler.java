// Stand-in for the Niagara framework's javax.baja.fox.authn.BFoxCallbackHandler: holds only what cloudLink calls.
package javax.baja.fox.authn;

import com.tridium.authn.BCallbackHandler;
import com.tridium.fox.session.FoxSession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The server side of a fox login: gives the login modules what the client sends on the session. */
public abstract class BFoxCallbackHandler extends BCallbackHandler
{
  public static final Type TYPE = Sys.loadType(BFoxCallbackHandler.class);
  @Override public Type getType() { return TYPE; }

  /** Sets the session the login runs on. */
  public void init(FoxSession session) { this.session = session; }

  /** The user name the login is for, if the client sent one. */
  public abstract String getUsername();

  protected FoxSession session;
}
