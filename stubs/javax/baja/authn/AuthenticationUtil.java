// Stand-in for the Niagara framework's javax.baja.authn.AuthenticationUtil: holds only what cloudLink calls.
package javax.baja.authn;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AuthenticationUtil
{
  /** Logs an authentication message, with its exception if any, to the "authentication" log. */
  public static void debug(Level level, String msg, Throwable e)
  {
    log.log(level, msg, e);
  }

  private static final Logger log = Logger.getLogger("authentication");

  private AuthenticationUtil() {}
}
