// Stand-in for the Niagara framework's com.tridium.crypto.core.io.CryptoSupport: holds only what cloudLink calls.
package com.tridium.crypto.core.io;

import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLContext;

public final class CryptoSupport
{
  /** The forward-secret AEAD cipher suites (TLS 1.3 and 1.2 ECDHE) that this JDK supports, strongest first. */
  public static String[] getRecommendedCipherSuites()
  {
    List<String> supported;
    try
    {
      supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
    }
    catch (Exception e)
    {
      return RECOMMENDED.clone();
    }
    return Arrays.stream(RECOMMENDED).filter(supported::contains).toArray(String[]::new);
  }

  private static final String[] RECOMMENDED = {
    "TLS_AES_256_GCM_SHA384",
    "TLS_AES_128_GCM_SHA256",
    "TLS_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256"
  };

  private CryptoSupport() {}
}
