// Stand-in for the Niagara framework's com.tridium.crypto.core.io.CoreCryptoManager: holds only what cloudLink calls.
package com.tridium.crypto.core.io;

import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.security.SecurityInitializer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.TrustAnchor;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.security.crypto.ICryptoManager;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The station's key store and user trust store (files named by the security info provider, in the
 * station folder), the JDK's cacerts as the system trust store, and TLS contexts made from them.
 */
public final class CoreCryptoManager implements ICryptoManager
{
  public static CoreCryptoManager get() { return get(SecurityInitializer.getInstance().getSecurityInfoProvider()); }

  /** The manager of the provider's store files; one per key store file, so every caller shares its entries. */
  public static CoreCryptoManager get(ISecurityInfoProvider provider)
  {
    String key = provider.getKeyStoreFile().getAbsolutePath() + File.pathSeparator + provider.getTrustStoreFile().getAbsolutePath();
    return managers.computeIfAbsent(key, k -> new CoreCryptoManager(provider));
  }

  private CoreCryptoManager(ISecurityInfoProvider provider)
  {
    keyStore = new CoreKeyStore(new StoreFile(provider.getKeyStoreFile(), provider::getStorePassword, false));
    userTrustStore = new CoreTrustStore(new StoreFile(provider.getTrustStoreFile(), provider::getStorePassword, false));
  }

  @Override public ICoreKeyStore getKeyStore() { return keyStore; }
  @Override public CoreTrustStore getUserTrustStore() { return userTrustStore; }
  public CoreTrustStore getSystemTrustStore() { return SYSTEM_TRUST; }

  /** A jetty SSL context factory (a server one when server is true) with the client certificate of the parameters and the given trust managers. */
  public SslContextFactory getSslContextFactory(ClientTlsParameters tls, X509TrustManager[] trustManagers, boolean server) throws Exception
  {
    SslContextFactory f = server ? new SslContextFactory.Server() : new SslContextFactory.Client();
    f.setSslContext(makeSslContext(tls, trustManagers));
    String[] protocols = protocols(tls.getProtocol());
    if (protocols != null) f.setIncludeProtocols(protocols);
    return f;
  }

  /** Anchors of the system and user trust stores, read now. */
  Set<TrustAnchor> getTrustAnchors() throws Exception
  {
    Set<TrustAnchor> anchors = new HashSet<>();
    for (IX509CertificateEntry e : SYSTEM_TRUST.getCertificateEntries()) anchors.add(new TrustAnchor(e.getCertificates()[0], null));
    for (IX509CertificateEntry e : userTrustStore.getCertificateEntries()) anchors.add(new TrustAnchor(e.getCertificates()[0], null));
    return anchors;
  }

  SSLContext makeSslContext(ClientTlsParameters tls, TrustManager[] trustManagers) throws Exception
  {
    KeyManager[] keyManagers = null;
    if (tls.getCertAlias() != null)
    {
      try (SecretChars pw = new SecretChars(tls.getKeyPassphrase(), false))
      {
        keyManagers = AliasedKeyManagerBuilder.keyManagers(keyStore, tls.getCertAlias(), pw.get());
      }
    }
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(keyManagers, trustManagers, new SecureRandom());
    return ctx;
  }

  /** The protocol names a TLS version setting allows ("TLSv1.2", "TLSv1_2", ...), or null for the JDK's defaults. */
  static String[] protocols(String protocol)
  {
    if (protocol == null || protocol.isEmpty()) return null;
    return new String[] { protocol.replace('_', '.') };
  }

  /**
   * A java.security.KeyStore kept in a file (PKCS12; JKS files load too). It is read again when the
   * file changed on disk since it was last read or written, so entries other programs add are seen;
   * save() writes it through a temporary file.
   */
  static final class StoreFile
  {
    StoreFile(File file, Supplier<SecretChars> password, boolean readOnly)
    {
      this.file = file;
      this.password = password;
      this.readOnly = readOnly;
    }

    interface StoreCall<T> { T apply(KeyStore ks) throws Exception; }

    synchronized <T> T call(StoreCall<T> c) throws Exception { return c.apply(store()); }

    synchronized void save() throws Exception
    {
      if (readOnly) throw new UnsupportedOperationException("Read-only store: " + file);
      KeyStore ks = store();
      File dir = file.getAbsoluteFile().getParentFile();
      dir.mkdirs();
      File tmp = new File(dir, file.getName() + ".tmp");
      try (SecretChars pw = password.get(); OutputStream out = new FileOutputStream(tmp))
      {
        ks.store(out, pw.get());
      }
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      stamp = stamp();
    }

    private KeyStore store() throws Exception
    {
      long now = stamp();
      if (store == null || now != stamp)
      {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (SecretChars pw = password.get())
        {
          if (file.exists())
          {
            try (InputStream in = new FileInputStream(file)) { ks.load(in, pw.get()); }
          }
          else
          {
            ks.load(null, null);
          }
        }
        store = ks;
        stamp = now;
      }
      return store;
    }

    private long stamp() { return file.exists() ? file.lastModified() * 31 + file.length() : 0; }

    private final File file;
    private final Supplier<SecretChars> password;
    private final boolean readOnly;
    private KeyStore store;
    private long stamp;
  }

  private static final CoreTrustStore SYSTEM_TRUST = new CoreTrustStore(new StoreFile(
    new File(System.getProperty("java.home"), "lib/security/cacerts"),
    () -> new SecretChars("changeit".toCharArray(), false), true));

  private static final Map<String, CoreCryptoManager> managers = new ConcurrentHashMap<>();

  private final CoreKeyStore keyStore;
  private final CoreTrustStore userTrustStore;
}
