// Stand-in for the Niagara framework's com.tridium.authn.BAuthenticationService: holds only what cloudLink calls.
package com.tridium.authn;

import java.security.Principal;
import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/** The station's authentication: its schemes, and logins through a scheme's JAAS configuration. */
public class BAuthenticationService extends BAbstractService
{
  public static final Property authenticationSchemes = newProperty(0, new BAuthenticationSchemeFolder(), null);

  public static final Type TYPE = Sys.loadType(BAuthenticationService.class);
  @Override public Type getType() { return TYPE; }

  public BAuthenticationSchemeFolder getAuthenticationSchemes() { return (BAuthenticationSchemeFolder) get(authenticationSchemes); }

  /** Logs in through the scheme's login modules, which ask the handler for credentials; the user they authenticate. */
  public BUser login(BAuthenticationScheme scheme, CallbackHandler handler) throws LoginException
  {
    LoginContext lc = new LoginContext(scheme.getSchemeName(), new Subject(), handler, scheme.getLoginConfiguration());
    lc.login();
    for (Principal p : lc.getSubject().getPrincipals())
      if (p instanceof BUser) return (BUser) p;
    throw new FailedLoginException("No user authenticated by " + scheme.getSchemeName());
  }
}
