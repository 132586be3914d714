// Stand-in for the Niagara framework's com.tridium.crypto.core.cert.NPKCS10CertificationRequest: holds only what cloudLink calls.
package com.tridium.crypto.core.cert;

import java.io.IOException;
import java.util.Base64;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/** A PKCS#10 certificate signing request. */
public final class NPKCS10CertificationRequest
{
  public NPKCS10CertificationRequest(PKCS10CertificationRequest request) { this.request = request; }

  /** The request as PEM text. */
  public String encodeToString() throws IOException
  {
    return "-----BEGIN CERTIFICATE REQUEST-----\n"
      + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(request.getEncoded())
      + "\n-----END CERTIFICATE REQUEST-----\n";
  }

  private final PKCS10CertificationRequest request;
}
