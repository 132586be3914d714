// Stand-in for the Niagara framework's javax.baja.authn.BAuthenticationScheme: holds only what cloudLink calls.
package javax.baja.authn;

import javax.baja.security.BAbstractAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.Configuration;

/** A way users log in: a JAAS login configuration, found by the scheme's name in the AuthenticationService. */
public abstract class BAuthenticationScheme extends BComponent
{
  public static final Type TYPE = Sys.loadType(BAuthenticationScheme.class);
  @Override public Type getType() { return TYPE; }

  public abstract String getSchemeName();
  public abstract Configuration getLoginConfiguration();
  public abstract BAbstractAuthenticator getDefaultAuthenticator();

  /** True if the scheme logs in users that the UserService does not hold. */
  public boolean supportsRemoteUsers() { return false; }
}
