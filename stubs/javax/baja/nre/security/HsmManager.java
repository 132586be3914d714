// Stand-in for the Niagara framework's javax.baja.nre.security.HsmManager: holds only what cloudLink calls.
package javax.baja.nre.security;

/** The platform's hardware security module, if it has one. */
public interface HsmManager
{
  boolean hasHsmEngine();
}
