// Stand-in for the Niagara framework's javax.baja.nre.security.IX509CertificateEntry: holds only what cloudLink calls.
package javax.baja.nre.security;

import com.tridium.crypto.core.cert.NX509Certificate;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A certificate chain with its alias, and the private key of the first certificate when the entry has one. */
public interface IX509CertificateEntry
{
  String getAlias();
  X509Certificate[] getCertificates();
  NX509Certificate getCertificate(int index);
  PrivateKey getPrivateKey();
}
