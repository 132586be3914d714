// Stand-in for the Niagara framework's javax.baja.security.crypto.CertManagerFactory: holds only what cloudLink calls.
package javax.baja.security.crypto;

import com.tridium.crypto.core.io.CoreCryptoManager;

public final class CertManagerFactory
{
  /** The crypto manager of the running station's stores. */
  public static ICryptoManager getInstance() { return CoreCryptoManager.get(); }

  private CertManagerFactory() {}
}
