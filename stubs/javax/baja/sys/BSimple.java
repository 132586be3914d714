// Stand-in for the Niagara framework's javax.baja.sys.BSimple: holds only what cloudLink calls.
package javax.baja.sys;

import java.io.IOException;

/**
 * Immutable value that encodes to and decodes from a string.
 */
public abstract class BSimple extends BValue
{
  public static final Type TYPE = Sys.loadType(BSimple.class);

  public abstract String encodeToString() throws IOException;
  public abstract BObject decodeFromString(String s) throws IOException;

  @Override public boolean isSimple() { return true; }

  @Override
  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (o == null || o.getClass() != getClass()) return false;
    try { return encodeToString().equals(((BSimple) o).encodeToString()); }
    catch (IOException e) { return false; }
  }

  @Override
  public int hashCode()
  {
    try { return encodeToString().hashCode(); }
    catch (IOException e) { return 0; }
  }

  @Override
  public String toString()
  {
    try { return encodeToString(); }
    catch (IOException e) { return super.toString(); }
  }
}
