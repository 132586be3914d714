// Stand-in for the Niagara framework's javax.baja.naming.BOrdList: holds only what cloudLink calls.
package javax.baja.naming;

import java.util.Arrays;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A list of ords, encoded joined by newlines. */
public final class BOrdList extends BSimple
{
  public static final BOrdList NULL = new BOrdList(new BOrd[0]);
  public static final BOrdList DEFAULT = NULL;

  public static BOrdList make(BOrd ord) { return new BOrdList(new BOrd[] { ord }); }
  public static BOrdList make(BOrd[] ords) { return ords.length == 0 ? NULL : new BOrdList(ords.clone()); }
  private BOrdList(BOrd[] ords) { this.ords = ords; }

  /** The list with the ord added at its end. */
  public static BOrdList add(BOrdList list, BOrd ord)
  {
    BOrd[] ords = Arrays.copyOf(list.ords, list.ords.length + 1);
    ords[list.ords.length] = ord;
    return new BOrdList(ords);
  }

  public boolean isNull() { return ords.length == 0; }
  public int size() { return ords.length; }
  public BOrd get(int i) { return ords[i]; }
  public BOrd[] toArray() { return ords.clone(); }

  @Override public String encodeToString() { return String.join("\n", Arrays.stream(ords).map(BOrd::toString).toArray(String[]::new)); }
  @Override public BObject decodeFromString(String s)
  {
    if (s.isEmpty()) return NULL;
    return make(Arrays.stream(s.split("\n")).map(BOrd::make).toArray(BOrd[]::new));
  }

  public static final Type TYPE = Sys.loadType(BOrdList.class);
  @Override public Type getType() { return TYPE; }
  private final BOrd[] ords;
}
