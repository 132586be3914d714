// Stand-in for the Niagara framework's javax.baja.nre.security.IKeyPurpose: holds only what cloudLink calls.
package javax.baja.nre.security;

import com.tridium.crypto.core.cert.KeyPurpose;

/** What a certificate's key is for; gives its extended key usage. */
public interface IKeyPurpose
{
  IKeyPurpose CLIENT_CERT = KeyPurpose.CLIENT_CERT;

  /** The extended key usage object identifier, e.g. 1.3.6.1.5.5.7.3.2 for TLS client authentication. */
  String getExtendedKeyUsageOid();
}
