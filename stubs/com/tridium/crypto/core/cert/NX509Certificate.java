// Stand-in for the Niagara framework's com.tridium.crypto.core.cert.NX509Certificate: holds only what cloudLink calls.
package com.tridium.crypto.core.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** An X.509 certificate, made from PEM text or bare base64 DER. */
public final class NX509Certificate
{
  public static NX509Certificate make(String encoded) throws CertificateException
  {
    String b64 = encoded.replaceAll("-----(BEGIN|END) [A-Z ]+-----", "").replaceAll("\\s", "");
    byte[] der;
    try
    {
      der = Base64.getDecoder().decode(b64);
    }
    catch (IllegalArgumentException e)
    {
      throw new CertificateException("Not a PEM or base64 certificate", e);
    }
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    return new NX509Certificate((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
  }

  public NX509Certificate(X509Certificate cert) { this.cert = cert; }

  public X509Certificate getCertificate() { return cert; }

  private final X509Certificate cert;
}
