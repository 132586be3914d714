// Stand-in for the Niagara framework's com.tridium.crypto.core.io.AliasedKeyManagerBuilder: holds only what cloudLink calls.
package com.tridium.crypto.core.io;

import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecretChars;
import java.net.Socket;
import java.security.Key;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/** Key managers that present one key entry of the station's key store as the TLS client certificate. */
public final class AliasedKeyManagerBuilder
{
  public AliasedKeyManagerBuilder(ISecurityInfoProvider provider, String alias, SecretChars password)
  {
    this.provider = provider;
    this.alias = alias;
    this.password = password;
  }

  /** Reads the key entry now (the password may be wiped afterwards); fails if the alias holds no key. */
  public KeyManager[] getKeyManagers() throws Exception
  {
    return keyManagers(CoreCryptoManager.get(provider).getKeyStore(), alias, password.get());
  }

  static KeyManager[] keyManagers(ICoreKeyStore ks, String alias, char[] password) throws Exception
  {
    Key key = ks.getKey(alias, password);
    X509Certificate[] chain = ks.getCertificateChain(alias);
    if (!(key instanceof PrivateKey) || chain == null)
      throw new IllegalStateException("No key entry with alias " + alias + " in the key store");
    return new KeyManager[] { new AliasedKeyManager(alias, (PrivateKey) key, chain) };
  }

  private static final class AliasedKeyManager extends X509ExtendedKeyManager
  {
    AliasedKeyManager(String alias, PrivateKey key, X509Certificate[] chain)
    {
      this.alias = alias;
      this.key = key;
      this.chain = chain;
    }

    @Override public String[] getClientAliases(String keyType, Principal[] issuers) { return new String[] { alias }; }
    @Override public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return alias; }
    @Override public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) { return alias; }
    @Override public String[] getServerAliases(String keyType, Principal[] issuers) { return null; }
    @Override public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return null; }
    @Override public X509Certificate[] getCertificateChain(String a) { return alias.equals(a) ? chain.clone() : null; }
    @Override public PrivateKey getPrivateKey(String a) { return alias.equals(a) ? key : null; }

    private final String alias;
    private final PrivateKey key;
    private final X509Certificate[] chain;
  }

  private final ISecurityInfoProvider provider;
  private final String alias;
  private final SecretChars password;
}
