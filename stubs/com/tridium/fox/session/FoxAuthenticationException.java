// Stand-in for the Niagara framework's com.tridium.fox.session.FoxAuthenticationException: holds only what cloudLink calls.
package com.tridium.fox.session;

/** A fox login failed; the message names the scheme tried. */
public class FoxAuthenticationException extends Exception
{
  public FoxAuthenticationException(String msg, FoxSession session) { this(msg, null, null, session); }

  public FoxAuthenticationException(String msg, String scheme, Throwable cause, FoxSession session)
  {
    super(scheme == null ? msg : msg + " (" + scheme + ")", cause);
  }
}
