// Stand-in for the Niagara framework's javax.baja.security.crypto.ICryptoManager: holds only what cloudLink calls.
package javax.baja.security.crypto;

/** The station's key store and user trust store. */
public interface ICryptoManager
{
  IKeyStore getKeyStore();
  ITrustStore getUserTrustStore();
}
