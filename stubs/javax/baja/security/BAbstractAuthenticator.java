// Stand-in for the Niagara framework's javax.baja.security.BAbstractAuthenticator: holds only what cloudLink calls.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** What a user of an authentication scheme keeps to authenticate with (a password, ...). */
public abstract class BAbstractAuthenticator extends BStruct
{
  public static final Type TYPE = Sys.loadType(BAbstractAuthenticator.class);
}
