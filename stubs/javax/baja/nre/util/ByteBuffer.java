// Stand-in for the Niagara framework's javax.baja.nre.util.ByteBuffer: holds only what cloudLink calls.
package javax.baja.nre.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A growable byte array written in Java's data formats. */
public class ByteBuffer extends DataOutputStream
{
  public ByteBuffer(int size) { super(new ByteArrayOutputStream(size)); }

  public byte[] toByteArray() { return ((ByteArrayOutputStream) out).toByteArray(); }
  public int getCount() { return size(); }
  public int getLength() { return size(); }

  /** The bytes a string takes in modified UTF-8, with its two length bytes. */
  public static int utfEncodedSize(String s)
  {
    int n = 2;
    for (int i = 0; i < s.length(); ++i) n += utfEncodedSize(s.charAt(i));
    return n;
  }

  public static int utfEncodedSize(char c)
  {
    return c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
  }

  @Override public void close() throws IOException { }
}
