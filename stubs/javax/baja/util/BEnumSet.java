// Stand-in for the Niagara framework's javax.baja.util.BEnumSet: holds only what cloudLink calls.
package javax.baja.util;

import java.util.Arrays;
import java.util.stream.Collectors;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A set of enum ordinals, kept sorted; encoded as the ordinals joined by ','. */
public final class BEnumSet extends BSimple
{
  public static final BEnumSet NULL = new BEnumSet(new int[0]);
  public static final BEnumSet DEFAULT = NULL;

  public static BEnumSet make(int[] ordinals) { return new BEnumSet(Arrays.stream(ordinals).distinct().sorted().toArray()); }
  private BEnumSet(int[] ordinals) { this.ordinals = ordinals; }

  public int[] getOrdinals() { return ordinals.clone(); }
  public boolean contains(int ordinal) { return Arrays.binarySearch(ordinals, ordinal) >= 0; }

  @Override public boolean equals(Object o) { return o instanceof BEnumSet && Arrays.equals(((BEnumSet) o).ordinals, ordinals); }
  @Override public int hashCode() { return Arrays.hashCode(ordinals); }

  @Override public String encodeToString() { return Arrays.stream(ordinals).mapToObj(String::valueOf).collect(Collectors.joining(",")); }
  @Override public BObject decodeFromString(String s)
  {
    return s.trim().isEmpty() ? NULL : make(Arrays.stream(s.split(",")).mapToInt(x -> Integer.parseInt(x.trim())).toArray());
  }

  public static final Type TYPE = Sys.loadType(BEnumSet.class);
  @Override public Type getType() { return TYPE; }
  private final int[] ordinals;
}
