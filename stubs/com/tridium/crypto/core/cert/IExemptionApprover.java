// Stand-in for the Niagara framework's com.tridium.crypto.core.cert.IExemptionApprover: holds only what cloudLink calls.
package com.tridium.crypto.core.cert;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** Decides whether a server certificate chain that the trust stores do not trust may be used anyway. */
public interface IExemptionApprover
{
  boolean approve(X509Certificate[] chain, String authType, CertificateException failure);
}
