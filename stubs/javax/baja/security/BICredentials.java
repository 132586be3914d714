// Stand-in for the Niagara framework's javax.baja.security.BICredentials: holds only what cloudLink calls.
package javax.baja.security;

import javax.baja.sys.BInterface;

/** Credentials a client presents. */
public interface BICredentials extends BInterface
{
}
