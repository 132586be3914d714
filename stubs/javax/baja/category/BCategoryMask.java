// Stand-in for the Niagara framework's javax.baja.category.BCategoryMask: holds only what cloudLink calls.
package javax.baja.category;

import java.io.IOException;
import java.math.BigInteger;
import java.util.BitSet;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The categories (indices from 1) an object is in, encoded as a hex number whose bit i is category i.
 * The null (empty) mask means "no categories of its own".
 */
public final class BCategoryMask extends BSimple
{
  public static final BCategoryMask NULL = new BCategoryMask(new BitSet());
  public static final BCategoryMask DEFAULT = NULL;

  public static BCategoryMask make(int... categories)
  {
    BitSet b = new BitSet();
    for (int c : categories) b.set(c);
    return b.isEmpty() ? NULL : new BCategoryMask(b);
  }

  private BCategoryMask(BitSet bits) { this.bits = bits; }

  public boolean isNull() { return bits.isEmpty(); }
  public boolean get(int category) { return bits.get(category); }

  @Override
  public String encodeToString()
  {
    BigInteger v = BigInteger.ZERO;
    for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) v = v.setBit(i);
    return bits.isEmpty() ? "" : v.toString(16);
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    if (s.isEmpty()) return NULL;
    try
    {
      BigInteger v = new BigInteger(s, 16);
      BitSet b = new BitSet();
      for (int i = 0; i < v.bitLength(); i++) if (v.testBit(i)) b.set(i);
      return b.isEmpty() ? NULL : new BCategoryMask(b);
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid category mask: " + s);
    }
  }

  private final BitSet bits;

  public static final Type TYPE = Sys.loadType(BCategoryMask.class);
  @Override public Type getType() { return TYPE; }
}
