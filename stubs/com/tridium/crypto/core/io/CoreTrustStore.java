// Stand-in for the Niagara framework's com.tridium.crypto.core.io.CoreTrustStore: holds only what cloudLink calls.
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.X509CertificateEntry;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.security.crypto.ITrustStore;

/** A trust store file: the certificates it holds are trusted as anchors. */
public final class CoreTrustStore implements ITrustStore
{
  CoreTrustStore(CoreCryptoManager.StoreFile file) { this.file = file; }

  @Override
  public void setCertificateEntry(String alias, X509Certificate cert) throws Exception
  {
    file.call(ks -> { ks.setCertificateEntry(alias, cert); return null; });
  }

  @Override
  public List<IX509CertificateEntry> getCertificateEntries() throws Exception
  {
    return file.call(ks ->
    {
      List<IX509CertificateEntry> list = new ArrayList<>();
      for (String alias : Collections.list(ks.aliases()))
      {
        Certificate c = ks.getCertificate(alias);
        if (ks.isCertificateEntry(alias) && c instanceof X509Certificate)
          list.add(new X509CertificateEntry(alias, null, new X509Certificate[] { (X509Certificate) c }));
      }
      return list;
    });
  }

  @Override
  public X509Certificate getCertificate(String alias) throws Exception
  {
    return alias == null ? null : file.call(ks -> ks.getCertificate(alias) instanceof X509Certificate ? (X509Certificate) ks.getCertificate(alias) : null);
  }

  @Override public void save() throws Exception { file.save(); }

  private final CoreCryptoManager.StoreFile file;
}
