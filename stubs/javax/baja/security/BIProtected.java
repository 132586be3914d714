// Stand-in for the Niagara framework's javax.baja.security.BIProtected: holds only what cloudLink calls.
package javax.baja.security;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

/** An object whose use needs permissions: those the context's user has on it (all without a user). */
public interface BIProtected extends BInterface
{
  BPermissions getPermissions(Context cx);
}
