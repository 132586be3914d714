// Stand-in for the Niagara framework's com.tridium.authn.LoginFailureCause: holds only what cloudLink calls.
package com.tridium.authn;

/** Why a session was ended or a login refused. */
public enum LoginFailureCause
{
  INVALID_CREDENTIALS,
  USER_DISABLED,
  SESSION_EXPIRED
}
