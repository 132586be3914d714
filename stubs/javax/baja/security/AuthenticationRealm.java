// Stand-in for the Niagara framework's javax.baja.security.AuthenticationRealm: holds only what cloudLink calls.
package javax.baja.security;

/** Where credentials are asked for: the remote end a client authenticates to. */
public interface AuthenticationRealm
{
}
