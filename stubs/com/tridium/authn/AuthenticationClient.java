// Stand-in for the Niagara framework's com.tridium.authn.AuthenticationClient: holds only what cloudLink calls.
package com.tridium.authn;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;

/** The client side of a login: asks its user (or store) for credentials. */
public interface AuthenticationClient
{
  /** Credentials for the realm and scheme, starting from the defaults; null when the user cancels. */
  BICredentials requestInformation(AuthenticationRealm realm, String scheme, int attempt, BICredentials defaults);

  void setPreconnectCredentials(BICredentials credentials);
}
