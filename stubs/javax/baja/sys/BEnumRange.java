// Stand-in for the Niagara framework's javax.baja.sys.BEnumRange: holds only what cloudLink calls.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.baja.naming.SlotPath;

/**
 * The ordinals and tags an enum may take: a frozen enum's instances, or dynamic
 * ordinal/tag pairs. Encoded as "tag=ordinal,tag=ordinal" or "{module:Type}".
 */
public final class BEnumRange extends BSimple implements javax.baja.data.BIDataValue
{
  public static final BEnumRange NULL = new BEnumRange(new LinkedHashMap<>(), new LinkedHashMap<>(), null);
  public static final BEnumRange DEFAULT = NULL;

  public static BEnumRange make(int[] ordinals, String[] tags)
  {
    Map<Integer, String> t = new LinkedHashMap<>();
    for (int i = 0; i < ordinals.length; ++i) t.put(ordinals[i], tags[i]);
    return new BEnumRange(new LinkedHashMap<>(), t, null);
  }

  public static BEnumRange make(String[] tags)
  {
    int[] ordinals = new int[tags.length];
    for (int i = 0; i < tags.length; ++i) ordinals[i] = i;
    return make(ordinals, tags);
  }

  public static BEnumRange make(Type frozenType) { return ((BFrozenEnum) frozenType.getInstance()).getRange(); }

  BEnumRange(Map<Integer, BEnum> frozen, Map<Integer, String> tags, Type frozenType)
  {
    this.frozen = frozen;
    this.tags = tags;
    this.frozenType = frozenType;
  }

  public boolean isNull() { return tags.isEmpty(); }
  public int[] getOrdinals() { return tags.keySet().stream().mapToInt(Integer::intValue).toArray(); }
  public boolean isTag(String tag) { return tags.containsValue(tag); }
  public String getTag(int ordinal) { String t = tags.get(ordinal); return t != null ? t : String.valueOf(ordinal); }
  public String getDisplayTag(int ordinal, Context cx) { return SlotPath.unescape(getTag(ordinal)); }

  public int tagToOrdinal(String tag)
  {
    for (Map.Entry<Integer, String> e : tags.entrySet()) if (e.getValue().equals(tag)) return e.getKey();
    try { return Integer.parseInt(tag); }
    catch (NumberFormatException e) { throw new InvalidEnumException("Invalid tag: " + tag); }
  }

  public BEnum get(int ordinal) { return get(ordinal, true); }

  public BEnum get(int ordinal, boolean dynamicIfMissing)
  {
    BEnum e = frozen.get(ordinal);
    if (e != null) return e;
    if (frozenType != null && !dynamicIfMissing) throw new IllegalArgumentException("Invalid ordinal: " + ordinal);
    return BDynamicEnum.make(ordinal, this);
  }

  public BEnum get(String tag) { return get(tagToOrdinal(tag), frozenType == null); }

  @Override
  public String encodeToString()
  {
    return frozenType != null ? "{" + frozenType + "}" : expanded();
  }

  /** The range tag by tag, "{tag=ordinal,...}", frozen or not. */
  public String encodeToStringExpanded() throws java.io.IOException { return "{" + expanded() + "}"; }

  private String expanded()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Integer, String> e : tags.entrySet())
      sb.append(sb.length() == 0 ? "" : ",").append(e.getValue()).append('=').append(e.getKey());
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s)
  {
    if (s.isEmpty()) return NULL;
    if (s.startsWith("{")) return make(Sys.getType(s.substring(1, s.length() - 1)));
    String[] parts = s.split(",");
    int[] ordinals = new int[parts.length];
    String[] t = new String[parts.length];
    for (int i = 0; i < parts.length; ++i)
    {
      int eq = parts[i].lastIndexOf('=');
      t[i] = parts[i].substring(0, eq);
      ordinals[i] = Integer.parseInt(parts[i].substring(eq + 1));
    }
    return make(ordinals, t);
  }

  public static final Type TYPE = Sys.loadType(BEnumRange.class);
  @Override public Type getType() { return TYPE; }

  private final Map<Integer, BEnum> frozen;
  private final Map<Integer, String> tags;
  private final Type frozenType;
}
