package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecretChars;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.UUID;
import java.util.function.Supplier;

import javax.baja.security.BPassword;
import javax.baja.security.crypto.IKeyStore;

import org.jose4j.jws.JsonWebSignature;

/**
 * Implementation that creates a JWS.
 */
public final class JwsKeyStoreHelper
  extends AbstractKeyStoreHelper
{
  /**
   * Constructor.
   *
   * @param theKeyStore the IKeyStore to use
   * @param theAlias the alias of the keypair
   * @param thePassword the password used to protect the keypair
   * @param theSubject the subject used when creating a new keypair
   * @param keyPairGenSupplier a supplier for a KeyPairGenerator
   * @param signingAlgorithm the signing algorithm used
   */
  public JwsKeyStoreHelper(IKeyStore theKeyStore, String theAlias,
                           BPassword thePassword, String theSubject,
                           Supplier<KeyPairGenerator> keyPairGenSupplier,
                           String signingAlgorithm)
    throws Exception
  {
    super(theKeyStore, theAlias, thePassword, theSubject, keyPairGenSupplier);
    // initialize() runs before algorithm is assigned, so it must not depend on the signing
    // algorithm.
    initialize();  // do not wait until the first signature
    algorithm = signingAlgorithm;
  }

  /**
   * Create the JWS signed with the device private key.
   *
   * @param jwtClaims the raw claims for the JWS (just a JWT)
   * @return the raw bytes of the signed JWS
   */
  @Override
  public byte[] sign(byte[] jwtClaims) throws Exception
  {
    initialize();

    log.fine("Creating a JWS signed with the software private key");

    JsonWebSignature jws = new JsonWebSignature();
    jws.setAlgorithmHeaderValue(algorithm);
    jws.setPayloadBytes(jwtClaims);
    // A fresh random key ID goes into every header, so the kid never matches across signatures.
    jws.setKeyIdHeaderValue(UUID.randomUUID().toString());

    // The password characters are held only while the private key is read. They are closed
    // afterwards even if getKey or serialization throws.
    try (SecretChars secretChars = password.getSecretChars())
    {
      jws.setKey(keyStore.getKey(alias, secretChars.get()));
      // Compact form is header.payload.signature in base64url, returned as its UTF-8 bytes.
      return jws.getCompactSerialization().getBytes(StandardCharsets.UTF_8);
    }
  }

  private final String algorithm;
}
