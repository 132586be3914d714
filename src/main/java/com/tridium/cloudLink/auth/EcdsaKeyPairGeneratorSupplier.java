/*
 * Builds a new elliptic-curve KeyPairGenerator on each get call. It uses the platform crypto
 * provider from the security initializer, the P-256 named curve and a secure random source.
 * Checked errors for a missing algorithm or a bad curve are rethrown as IllegalArgumentException,
 * so callers deal only with an unchecked failure.
 */
package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecurityInitializer;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Supplier;

/**
 * Supplies KeyPairGenerators for elliptic curve crypto
 *
 */
public final class EcdsaKeyPairGeneratorSupplier implements Supplier<KeyPairGenerator>
{

  @Override
  public KeyPairGenerator get()
  {
    try
    {
      Provider provider =
        SecurityInitializer.getInstance().getCryptoProvider().getProvider();
      KeyPairGenerator keyPairGen =
          KeyPairGenerator.getInstance(EC_KEY_PAIR_ALGORITHM, provider);
      ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(ECDSA_CURVE_SPEC);
      keyPairGen.initialize(ecGenParameterSpec, makeSecureRandom());
      return keyPairGen;
    }
    catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException invalidOrNoAlgExcept)
    {
      throw new IllegalArgumentException(invalidOrNoAlgExcept);
    }
  }

  /**
   * Prefers the strong SecureRandom instance. When the platform offers none, it falls back to the
   * default constructor so that key generation can still go ahead.
   */
  private static SecureRandom makeSecureRandom(){
    SecureRandom secureRandom;
    try
    {
      secureRandom = SecureRandom.getInstanceStrong();
    }
    catch (NoSuchAlgorithmException noSuchAlgExcept)
    {
      // Fall back to the default secure random if no strong instance is available
      secureRandom = new SecureRandom();
    }
    return secureRandom;
  }

  private static final String EC_KEY_PAIR_ALGORITHM = "EC";
  /**
   * This named curve is passed to ECGenParameterSpec. If the provider does not support it,
   * initialize throws, and get turns that into an IllegalArgumentException.
   */
  private static final String ECDSA_CURVE_SPEC = "P-256";

}
