// Stand-in for the Niagara framework's javax.baja.sys.BFrozenEnum: holds only what cloudLink calls.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An enum whose range is fixed by its class: the public static final instances, each tagged
 * with its field's name.
 */
public abstract class BFrozenEnum extends BEnum
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  @Override public int getOrdinal() { return ordinal; }

  @Override public String getTag() { return getRange().getTag(ordinal); }

  @Override public BEnumRange getRange()
  {
    return ranges.computeIfAbsent(getClass(), c -> {
      Map<Integer, BEnum> byOrdinal = new LinkedHashMap<>();
      Map<Integer, String> tags = new LinkedHashMap<>();
      for (Field f : c.getDeclaredFields())
      {
        int m = f.getModifiers();
        if (f.getType() != c || !Modifier.isStatic(m) || f.getName().equals("DEFAULT")) continue;
        try
        {
          f.setAccessible(true);
          BFrozenEnum e = (BFrozenEnum) f.get(null);
          if (e != null && !byOrdinal.containsKey(e.ordinal)) { byOrdinal.put(e.ordinal, e); tags.put(e.ordinal, f.getName()); }
        }
        catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
      }
      return new BEnumRange(byOrdinal, tags, getType());
    });
  }

  /** The lexicon of the enum's module. */
  public javax.baja.util.Lexicon getLexicon() { return javax.baja.util.Lexicon.make(getType().getModuleName()); }

  @Override public String encodeToString() { return getTag(); }
  @Override public BObject decodeFromString(String s) { return getRange().get(s); }
  @Override public boolean equals(Object o) { return o == this || o != null && o.getClass() == getClass() && ((BFrozenEnum) o).ordinal == ordinal; }
  @Override public int hashCode() { return ordinal; }

  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);

  private static final Map<Class<?>, BEnumRange> ranges = new java.util.concurrent.ConcurrentHashMap<>();
  private final int ordinal;
}
