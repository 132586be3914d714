// Stand-in for the Niagara framework's com.tridium.nre.security.SecurityInitializer: holds only what cloudLink calls.
package com.tridium.nre.security;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import javax.baja.sys.Sys;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The platform's security set-up: the crypto provider (BouncyCastle, registered as "BC") and the
 * station's key and trust stores, PKCS12 files in the station folder (keystore.p12, truststore.p12)
 * opened with STORE_PASSWORD.
 */
public final class SecurityInitializer
{
  public static final String KEY_STORE_FILE = "keystore.p12";
  public static final String TRUST_STORE_FILE = "truststore.p12";
  public static final String STORE_PASSWORD = "changeit";

  public static SecurityInitializer getInstance() { return INSTANCE; }

  public ICryptoProvider getCryptoProvider() { return () -> PROVIDER; }

  /** The station's stores, in the folder of the running station. */
  public ISecurityInfoProvider getSecurityInfoProvider()
  {
    File home = Sys.getStationHome();
    return new ISecurityInfoProvider()
    {
      @Override public File getKeyStoreFile() { return new File(home, KEY_STORE_FILE); }
      @Override public File getTrustStoreFile() { return new File(home, TRUST_STORE_FILE); }
      @Override public SecretChars getStorePassword() { return new SecretChars(STORE_PASSWORD.toCharArray(), false); }
    };
  }

  /** Registers the BouncyCastle provider once; returns it. */
  public static Provider bouncyCastle() { return PROVIDER; }

  private static final Provider PROVIDER;
  static
  {
    Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
    if (p == null)
    {
      p = new BouncyCastleProvider();
      Security.addProvider(p);
    }
    PROVIDER = p;
  }

  private static final SecurityInitializer INSTANCE = new SecurityInitializer();
  private SecurityInitializer() {}
}
