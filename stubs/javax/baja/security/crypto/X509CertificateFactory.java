// Stand-in for the Niagara framework's javax.baja.security.crypto.X509CertificateFactory: holds only what cloudLink calls.
package javax.baja.security.crypto;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;
import java.security.KeyPair;
import java.util.Date;
import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;

public final class X509CertificateFactory
{
  public static X509CertificateFactory getInstance() { return INSTANCE; }

  /** A certificate for the key pair, signed by its own private key; dnsNames and ipAddresses (may be null) become alternative names. */
  public IX509CertificateEntry generateSelfSignedCert(KeyPair keyPair, String alias, String issuerDn, String subjectDn,
                                                      Date notBefore, Date notAfter, IKeyPurpose purpose,
                                                      String[] dnsNames, String[] ipAddresses) throws Exception
  {
    return CertUtils.generateSelfSignedCert(keyPair,
      new NCertificateParameters(alias, issuerDn, subjectDn, notBefore, notAfter, 0, purpose, dnsNames, ipAddresses, null));
  }

  private static final X509CertificateFactory INSTANCE = new X509CertificateFactory();
  private X509CertificateFactory() {}
}
