// Stand-in for the Niagara framework's javax.baja.security.crypto.ITrustStore: holds only what cloudLink calls.
package javax.baja.security.crypto;

import java.security.cert.X509Certificate;
import java.util.List;
import javax.baja.nre.security.IX509CertificateEntry;

/** A store of trusted certificates. Changes reach the file on save(). */
public interface ITrustStore
{
  void setCertificateEntry(String alias, X509Certificate cert) throws Exception;
  List<IX509CertificateEntry> getCertificateEntries() throws Exception;
  /** The trusted certificate under the alias, or null. */
  X509Certificate getCertificate(String alias) throws Exception;
  void save() throws Exception;
}
