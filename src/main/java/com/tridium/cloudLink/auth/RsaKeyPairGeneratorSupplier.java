package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecurityInitializer;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.function.Supplier;

/**
 * Supplier that creates a java key pair generator for RSA.
 */
public final class RsaKeyPairGeneratorSupplier
  implements Supplier<KeyPairGenerator>
{
  /**
   * Creates a java security key pair generator (RSA).
   *
   * @return a KeyPairGenerator
   */
  @Override
  public KeyPairGenerator get()
  {
    final KeyPairGenerator keyGen;
    try
    {
      // Uses the platform's configured crypto provider, not the JVM's default provider lookup.
      Provider provider = SecurityInitializer.getInstance().getCryptoProvider().getProvider();
      keyGen = KeyPairGenerator.getInstance(RSA_ALGORITHM, provider);
    }
    catch (NoSuchAlgorithmException noSuchAlgException)
    {
      // Wrapped as unchecked because Supplier.get cannot throw checked exceptions.
      throw new IllegalArgumentException(noSuchAlgException);
    }

    // Every generator handed out is set for 2048-bit RSA keys.
    keyGen.initialize(KEY_SIZE);
    return keyGen;
  }

  private static final String RSA_ALGORITHM = "RSA";
  private static final int KEY_SIZE = 2048;
}
