// Stand-in for the Niagara framework's com.tridium.crypto.core.cert.X509CertificateEntry: holds only what cloudLink calls.
package com.tridium.crypto.core.cert;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import javax.baja.nre.security.IX509CertificateEntry;

public final class X509CertificateEntry implements IX509CertificateEntry
{
  public X509CertificateEntry(String alias, PrivateKey key, X509Certificate[] chain)
  {
    this.alias = alias;
    this.key = key;
    this.chain = chain.clone();
  }

  @Override public String getAlias() { return alias; }
  @Override public X509Certificate[] getCertificates() { return chain.clone(); }
  @Override public NX509Certificate getCertificate(int index) { return new NX509Certificate(chain[index]); }
  @Override public PrivateKey getPrivateKey() { return key; }

  private final String alias;
  private final PrivateKey key;
  private final X509Certificate[] chain;
}
