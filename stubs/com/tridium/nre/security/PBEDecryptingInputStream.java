// Stand-in for the Niagara framework's com.tridium.nre.security.PBEDecryptingInputStream: holds only what cloudLink calls.
package com.tridium.nre.security;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a stream encrypted with a passphrase. The stream is: the bytes "PBE1", a 16-byte salt,
 * a 16-byte IV, then AES-256/CBC/PKCS5 cipher text whose key is PBKDF2WithHmacSHA256(passphrase,
 * salt, ITERATIONS). A wrong passphrase or a damaged stream gives an IOException.
 */
public class PBEDecryptingInputStream extends FilterInputStream
{
  public static final byte[] MAGIC = "PBE1".getBytes(StandardCharsets.US_ASCII);
  public static final int ITERATIONS = 65536;

  public PBEDecryptingInputStream(InputStream in, SecretChars passphrase) throws IOException
  {
    super(in);
    DataInputStream din = new DataInputStream(in);
    byte[] magic = new byte[4];
    byte[] salt = new byte[16];
    byte[] iv = new byte[16];
    din.readFully(magic);
    if (!java.util.Arrays.equals(magic, MAGIC)) throw new IOException("Not a passphrase-encrypted stream");
    din.readFully(salt);
    din.readFully(iv);
    try
    {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase.get(), salt), new IvParameterSpec(iv));
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Cannot start decryption", e);
    }
  }

  /** The AES key for a passphrase and salt, as the encrypting side makes it. */
  public static SecretKeySpec deriveKey(char[] passphrase, byte[] salt) throws GeneralSecurityException
  {
    PBEKeySpec spec = new PBEKeySpec(passphrase, salt, ITERATIONS, 256);
    try
    {
      byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      return new SecretKeySpec(key, "AES");
    }
    finally
    {
      spec.clearPassword();
    }
  }

  @Override
  public int read() throws IOException
  {
    byte[] one = new byte[1];
    int n;
    while ((n = read(one, 0, 1)) == 0) { }
    return n < 0 ? -1 : one[0] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    while (out == null || !out.hasRemaining())
    {
      if (done) return -1;
      fill();
    }
    int n = Math.min(len, out.remaining());
    out.get(b, off, n);
    return n;
  }

  private void fill() throws IOException
  {
    byte[] buf = new byte[8192];
    int n = in.read(buf);
    try
    {
      if (n < 0)
      {
        out = ByteBuffer.wrap(cipher.doFinal());
        done = true;
      }
      else
      {
        byte[] plain = cipher.update(buf, 0, n);
        out = ByteBuffer.wrap(plain == null ? new byte[0] : plain);
      }
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Decryption failed: wrong passphrase or damaged data", e);
    }
  }

  @Override
  public long skip(long n) throws IOException
  {
    byte[] b = new byte[512];
    long k = 0;
    while (k < n)
    {
      int r = read(b, 0, (int) Math.min(b.length, n - k));
      if (r < 0) break;
      k += r;
    }
    return k;
  }

  @Override public int available() { return out == null ? 0 : out.remaining(); }
  @Override public boolean markSupported() { return false; }

  private final Cipher cipher;
  private ByteBuffer out;
  private boolean done;
}
