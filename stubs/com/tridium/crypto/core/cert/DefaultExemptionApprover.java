// Stand-in for the Niagara framework's com.tridium.crypto.core.cert.DefaultExemptionApprover: holds only what cloudLink calls.
package com.tridium.crypto.core.cert;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

/** A station has no one to ask: an untrusted certificate is refused, and the refusal is logged. */
public class DefaultExemptionApprover implements IExemptionApprover
{
  @Override
  public boolean approve(X509Certificate[] chain, String authType, CertificateException failure)
  {
    log.warning(() -> "Untrusted server certificate refused: "
      + (chain == null || chain.length == 0 ? "no certificate" : chain[0].getSubjectX500Principal().getName())
      + ": " + failure.getMessage());
    return false;
  }

  private static final Logger log = Logger.getLogger("crypto");
}
