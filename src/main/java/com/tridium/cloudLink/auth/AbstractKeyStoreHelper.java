package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecretChars;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.X509CertificateFactory;

/**
 * The abstract java keyStore helper
 */
public abstract class AbstractKeyStoreHelper implements IKeyStoreHelper
{
  /**
   * The constructor for the abstract keystore helper
   *
   * @param keyStore - the keystore
   * @param alias - the entry in the keyStore that will be used
   * @param password - the password for the key entry password in the key store
   * @param subject - the subject
   * @param keyPairGenSupplier - A supplier of the KeyPairGenerator
   */
  protected AbstractKeyStoreHelper(
    IKeyStore keyStore,
    String alias,
    BPassword password,
    String subject,
    Supplier<KeyPairGenerator> keyPairGenSupplier)
  {
    this.keyStore = keyStore;
    this.alias = alias;
    this.password = password;
    this.subject = subject;
    this.keyPairGenSupplier = keyPairGenSupplier;
  }

  /**
   * getPublicKey is a synchronized call that initializes the key entry, if needed.
   * This is the method that should be called to use the key.
   *
   * @return the PublicKey of this key entry
   * @throws Exception if there is any issue with the management of the key store entry
   */
  public synchronized PublicKey getPublicKey()
    throws Exception
  {
    // This runs while holding the instance lock, so concurrent callers cannot create the entry
    // twice.
    initialize();
    return publicKey;
  }

  /**
   * The deleteKeyEntry method deletes key entry from the provided keystore.
   *
   * @throws Exception if there is any issue with the deletion of the key store entry
   */
  public synchronized void deleteKeyEntry()
    throws Exception
  {
    log.config(() -> String.format("Deleting key entry with alias %s", alias));

    // An entry that this helper never loaded is left in the key store, but the state below is
    // still reset.
    if( initialized && keyStore.isKeyEntry(alias) )
    {
      keyStore.deleteEntry(alias);
      keyStore.save();
    }
    else
    {
      log.config(() -> String.format("Unable to delete, key entry with alias %s", alias));
    }

    // With initialized false, the next getPublicKey loads the entry again or creates a new one.
    publicKey = null;
    initialized = false;
  }

  /**
   * Changes the current helper key store entry password.
   *
   * @param currentPassword - the current key entry password
   * @param newPassword - the new key entry password
   * @throws Exception if there is any issue with the management of the key store entry
   */
  public synchronized void changeKeyEntryPassword(BPassword currentPassword, BPassword newPassword)
    throws Exception
  {
    // The password is only known to match the entry after initialize has loaded or created it.
    if( !initialized )
      throw new Exception("The key store helper has not been initialized.");

    if( !password.validate(currentPassword) )
      throw new Exception("The current password parameter does not match the key entry password.");

    log.config(() -> String.format("Changing the certificate password for key with alias %s", alias));

    // First attempt to change the certificate password
    try
    {
      changePassword(keyStore, alias, currentPassword, newPassword);
    }
    catch( Exception certChangeExcept )
    {
      throw new Exception("Certificate password change failed.", certChangeExcept);
    }

    // Next attempt to save the keyStore
    try
    {
      // The key store is saved before the password field changes, so the in-memory password always
      // matches what was last saved.
      keyStore.save();
      password = newPassword;
      keysChanged();
    }
    catch( Exception saveExcept )
    {
      // The entry is put back under the current password so that it matches the password field,
      // which still holds that value.
      log.fine("Reverting the certificate password change.");
      changePassword(keyStore, alias, newPassword, currentPassword);
      throw new Exception("Keystore save failed.", saveExcept);
    }
  }

  /**
   * This is final and empty, so subclasses cannot add finalizers.
   */
  protected final void  finalize()
    throws Throwable
  {
    /*
     * Specifically disabling finalization so subclasses are not allowed to have
     * finalizers except through explicitly adding an override in this
     * finalize() method.
     */
  }

  /**
   * The initialize method creates a new key store entry if none exists when requested
   *
   * @throws Exception if there is any issue with the creation of the key store entry
   */
  protected void initialize()
    throws Exception
  {
    // This is checked on every call, so a missing entry is created again even after
    // initialization, for example after deleteKeyEntry.
    boolean hasKeyEntry = keyStore.isKeyEntry(alias);

    // Load existing key store entry
    if( hasKeyEntry && !initialized )
    {
      log.config(() -> String.format("Loading existing key entry for alias %s and subject %s", alias, subject));

      // Get the Public Key for this host / instance of CloudLink
      publicKey = getPublicKeyFromCertificate(keyStore, alias);

      final Key privateKey;

      // Load the private Key
      try(SecretChars secretChars = password.getSecretChars())
      {
        privateKey = keyStore.getKey(alias, secretChars.get());
      }

      // If validation throws, initialized stays false and the next getPublicKey call tries again.
      validateKeyEntry(alias, publicKey, privateKey);
      keysChanged();
    }
    // Create new key store entry
    else if( !hasKeyEntry )
    {
      // The new entry is saved inside createKeyEntry before it is read back and validated below.
      createKeyEntry(keyStore, keyPairGenSupplier, alias, password, subject);

      // Get the Public Key for this host / instance of CloudLink
      publicKey = getPublicKeyFromCertificate(keyStore, alias);

      final Key privateKey;

      // Load the private Key
      try(SecretChars secretChars = password.getSecretChars())
      {
        privateKey = keyStore.getKey(alias, secretChars.get());
      }

      validateKeyEntry(alias, publicKey, privateKey);
      keysChanged();
    }

    // This is reached only when no step above threw.
    initialized = true;
  }

  /**
   * Override this method to be notified when a key entry has changed.  This could be a loaded or new key pair,
   * or a change in the private key password.
   *
   * @throws Exception if there is any issue with the notification of changed key store entry
   */
  protected void keysChanged()
    throws Exception
  {
  }

  protected static PublicKey getPublicKeyFromCertificate(IKeyStore keyStore, String alias)
    throws Exception
  {
    X509Certificate cert = keyStore.getCertificate(alias);

    return cert.getPublicKey();
  }

  protected static void validateKeyEntry(
    String alias,
    PublicKey publicKey,
    Key privateKey)
  {

    if( publicKey == null )
    {
      throw new IllegalStateException(
        String.format("The certificate for key entry %s does not contain a valid public key", alias));
    }

    // A null key also fails this check, so a missing private key is reported here.
    if( !(privateKey instanceof PrivateKey) )
    {
      throw new IllegalStateException(
        String.format("The keystore does not contain a valid private key for keystore entry %s", alias));
    }


  }

  protected static KeyPair createKeyEntry(
    IKeyStore keyStore,
    Supplier<KeyPairGenerator> kpGenSupplier,
    String alias,
    BPassword password,
    String subject)
    throws Exception
  {
    log.config("Creating a new key pair...");
    KeyPairGenerator keyPairGen = kpGenSupplier.get();

    KeyPair keyPair = keyPairGen.generateKeyPair();

    // The password characters are closed as soon as the entry has been stored.
    try( SecretChars secretChars = password.getSecretChars() )
    {
      keyStore.setKeyEntry(
        alias,
        keyPair.getPrivate(),
        secretChars.get(),
        makeCertificateChain(keyPair, subject));
      keyStore.save();
    }
    log.config(() -> String.format("A new key pair was created for alias %s", alias));

    return keyPair;
  }

  protected static X509Certificate[] makeCertificateChain(KeyPair keyPair, String id)
    throws Exception
  {
    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();

    // The expiry is the same calendar day, KEY_DURATION_YEARS later. With 20, a certificate made
    // in year N expires in year N + 20.
    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + KEY_DURATION_YEARS);
    Date notAfter = cal.getTime();

    IX509CertificateEntry entry = X509CertificateFactory.getInstance()
      .generateSelfSignedCert(
        keyPair,
        "cloudLinkIdentity",
        String.format("CN=%s,O=Example Org,C=US", id),
        String.format("CN=%s,O=Example Org,C=US", id),
        notBefore,
        notAfter,
        IKeyPurpose.CLIENT_CERT,
        null,
        null);

    return entry.getCertificates();
  }

  private static void changePassword(
    IKeyStore keyStore,
    String alias,
    BPassword currentPassword,
    BPassword newPassword)
    throws Exception
  {
    try(
      SecretChars currentSecret = currentPassword.getSecretChars();
      SecretChars newSecret = newPassword.getSecretChars())
    {
      Key certPrivateKey = keyStore.getKey(alias, currentSecret.get());
      X509Certificate[] certChain = keyStore.getCertificateChain(alias);

      // The same private key and certificate chain are stored again under the new password.
      // Nothing is saved here; the caller saves the key store.
      keyStore.setKeyEntry(alias, certPrivateKey, newSecret.get(), certChain);
    }
  }

  protected static final Logger log = Logger.getLogger("cloudLink.auth.key");
  protected static final int KEY_DURATION_YEARS = 20;

  protected boolean initialized;
  protected PublicKey publicKey;

  protected IKeyStore keyStore;
  protected String alias;
  protected BPassword password;
  protected String subject;
  protected Supplier<KeyPairGenerator> keyPairGenSupplier;
}
