// Stand-in for the Niagara framework's com.tridium.nre.security.PBEEncryptingOutputStream: holds only what cloudLink calls.
package com.tridium.nre.security;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts a stream with a passphrase, in the form {@link PBEDecryptingInputStream} reads: "PBE1",
 * a random salt and IV, then the AES-256/CBC/PKCS5 cipher text.
 */
public class PBEEncryptingOutputStream extends FilterOutputStream
{
  public PBEEncryptingOutputStream(OutputStream out, SecretChars passphrase) throws IOException
  {
    super(out);
    SecureRandom random = new SecureRandom();
    byte[] salt = new byte[16];
    byte[] iv = new byte[16];
    random.nextBytes(salt);
    random.nextBytes(iv);
    try
    {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, PBEDecryptingInputStream.deriveKey(passphrase.get(), salt), new IvParameterSpec(iv));
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Cannot start encryption", e);
    }
    out.write(PBEDecryptingInputStream.MAGIC);
    out.write(salt);
    out.write(iv);
  }

  @Override
  public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    byte[] encrypted = cipher.update(b, off, len);
    if (encrypted != null) out.write(encrypted);
  }

  /** Writes the last block, leaving the underlying stream open. */
  public void finish() throws IOException
  {
    if (finished) return;
    finished = true;
    try
    {
      out.write(cipher.doFinal());
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Encryption failed", e);
    }
    out.flush();
  }

  @Override
  public void close() throws IOException
  {
    finish();
    out.close();
  }

  private final Cipher cipher;
  private boolean finished;
}
