// Stand-in for the Niagara framework's com.tridium.crypto.core.io.CoreKeyStore: holds only what cloudLink calls.
package com.tridium.crypto.core.io;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/** The station's key store file: private keys with their certificate chains, each key under its own password. */
public final class CoreKeyStore implements ICoreKeyStore
{
  CoreKeyStore(CoreCryptoManager.StoreFile file) { this.file = file; }

  @Override public boolean containsAlias(String alias) throws Exception { return alias != null && file.call(ks -> ks.containsAlias(alias)); }
  @Override public boolean isKeyEntry(String alias) throws Exception { return alias != null && file.call(ks -> ks.isKeyEntry(alias)); }
  @Override public Key getKey(String alias, char[] password) throws Exception { return file.call(ks -> ks.getKey(alias, password)); }

  @Override
  public X509Certificate getCertificate(String alias) throws Exception
  {
    return alias == null ? null : file.call(ks -> (X509Certificate) ks.getCertificate(alias));
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) throws Exception
  {
    Certificate[] chain = alias == null ? null : file.call(ks -> ks.getCertificateChain(alias));
    return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
  }

  @Override
  public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain) throws Exception
  {
    file.call(ks -> { ks.setKeyEntry(alias, key, password, chain); return null; });
  }

  @Override
  public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain, boolean save) throws Exception
  {
    synchronized (file)
    {
      setKeyEntry(alias, key, password, chain);
      if (save) save();
    }
  }

  @Override public void deleteEntry(String alias) throws Exception { file.call(ks -> { ks.deleteEntry(alias); return null; }); }
  @Override public void save() throws Exception { file.save(); }

  private final CoreCryptoManager.StoreFile file;
}
