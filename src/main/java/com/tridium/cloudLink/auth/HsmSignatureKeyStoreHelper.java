package com.tridium.cloudLink.auth;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.baja.nre.security.HsmManager;
import javax.baja.security.BPassword;

/**
 * This class checks for and uses hardware security module support in Niagara.
 */
public final class HsmSignatureKeyStoreHelper
  implements IKeyStoreHelper
{
  /**
   * Constructor.
   *
   * @param theKeyStore the KeyStore for the hardware security module
   * @param theSignatureSupplier the Supplier providing the Signature
   */
  public HsmSignatureKeyStoreHelper(KeyStore theKeyStore, Supplier<Signature> theSignatureSupplier)
    throws Exception
  {
    // The public key is read once, with no password, and cached. A missing entry leaves it null,
    // and a non-public-key entry makes the cast throw.
    keyStore = theKeyStore;
    signatureSupplier = theSignatureSupplier;
    publicKey = (PublicKey) keyStore.getKey(HSM_PUBLIC_KEY_ALIAS, null);
  }

  @Override
  public PublicKey getPublicKey()
  {
    return publicKey;
  }

  /**
   * Deleting keys in hardware security modules is not supported.
   */
  @Override
  public void deleteKeyEntry() throws Exception
  {
    // Only logs; the HSM key pair stays in place and no exception is raised, so the call silently
    // has no effect.
    log.config("Deleting a hardware security manager key pair is not supported");
  }

  /**
   * Changing passwords on a key in a hardware security module is not supported.
   */
  @Override
  public void changeKeyEntryPassword(BPassword oldPassword, BPassword newPassword) throws Exception
  {
    // Only logs; the key keeps its protection unchanged and no exception is raised.
    log.config("Changing the password for a hardware security manager key is not supported");
  }

  @Override
  public byte[] sign(byte[] content) throws Exception
  {
    log.fine("Signing content with the hardware security manager private key");

    // A new Signature is obtained on every call, so concurrent calls share no signing state. The
    // private key is looked up by alias, with no password, each time.
    Signature signer = signatureSupplier.get();
    signer.initSign((PrivateKey) keyStore.getKey(HSM_PRIVATE_KEY_ALIAS, null));
    signer.update(content);
    return signer.sign();
  }

  /**
   * Returns an Optional containing the KeyStore for the hardware security module if HSM support is verified.
   *
   * @param hsmManager the hardware security module manager
   * @param keyStoreSupplier a supplier providing the KeyStore
   * @return an Optional containing the KeyStore if HSM support is verified.
   */
  public static Optional<KeyStore> getHsmKeyStore(HsmManager hsmManager, Supplier<KeyStore> keyStoreSupplier)
    throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException
  {
    // Both arguments are required even when no HSM engine is present.
    Objects.requireNonNull(hsmManager);
    Objects.requireNonNull(keyStoreSupplier);

    Optional<KeyStore> keyStoreOpt;
    
    if (hsmManager.hasHsmEngine())
    {
      KeyStore keyStore = keyStoreSupplier.get();
      
      // Loading with a null stream and password initializes the keystore. KeyStore operations
      // throw KeyStoreException until it is loaded.
      keyStore.load(null, null);
      
      keyStoreOpt = Optional.of(keyStore);
      log.fine("Hardware security module support verified.");
    }
    else
    {
      keyStoreOpt = Optional.empty();
      log.fine("No hardware security module support.");
    }

    return keyStoreOpt;
  }

  private final static Logger log = Logger.getLogger("cloudLink.auth.key");

  // HSM keystore names
  public final static String HSM_NAME               = "NiagaraHsm";
  public final static String HSM_PUBLIC_KEY_ALIAS   = "public_0";
  public final static String HSM_PRIVATE_KEY_ALIAS  = "private_0";

  private final KeyStore keyStore;
  private final Supplier<Signature> signatureSupplier;
  private final PublicKey publicKey;
}
