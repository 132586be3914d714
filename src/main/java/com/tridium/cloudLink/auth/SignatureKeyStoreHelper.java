package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecretChars;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.function.Supplier;

import javax.baja.security.BPassword;
import javax.baja.security.crypto.IKeyStore;

/**
 * This is for use with Asymmetric algorithms that are supported by Java Signatures.
 */
public final class SignatureKeyStoreHelper
  extends AbstractKeyStoreHelper
{
  /**
   * Constructor.
   *
   * @param theKeyStore the IKeyStore to use
   * @param theAlias the alias of the key pair
   * @param thePassword the password used to protect the keypair
   * @param theSubject the subject used to create a new cert
   * @param keyPairGenSupplier the supplier used to create a KeyPairGenerator
   * @param signatureSupplier the supplier used to create a Signature
   */
  public SignatureKeyStoreHelper(IKeyStore theKeyStore, String theAlias,
                                 BPassword thePassword, String theSubject,
                                 Supplier<KeyPairGenerator> keyPairGenSupplier,
                                 Supplier<Signature> signatureSupplier)
    throws Exception
  {
    super(theKeyStore, theAlias, thePassword, theSubject, keyPairGenSupplier);
    // One Signature instance serves all calls. sign and keysChanged are synchronized because
    // update, sign and initSign change its state.
    signer = signatureSupplier.get();
    initialize();
  }

  @Override
  public synchronized byte[] sign(byte[] content)
    throws Exception
  {
    initialize();

    log.fine("Signing with the private key");

    signer.update(content);
    // sign() resets the Signature to its state right after initSign, so the next call needs no
    // re-initialization.
    return signer.sign();
  }

  @Override
  protected synchronized void keysChanged()
    throws Exception
  {
    try (SecretChars secretChars = password.getSecretChars())
    {
      // Re-initializes the shared signer with the current private key, so later signatures use the
      // new key.
      signer.initSign((PrivateKey) keyStore.getKey(alias, secretChars.get()));
    }
  }

  private final Signature signer;
}
