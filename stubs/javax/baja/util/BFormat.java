// Stand-in for the Niagara framework's javax.baja.util.BFormat: holds only what cloudLink calls.
package javax.baja.util;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Text with %script% parts filled in from an object: %lexicon(module:key)%, and paths such as
 * %parent.parent.displayName% or %out.value% walked from the object.
 */
public final class BFormat extends BSimple implements BIDataValue
{
  public static final BFormat DEFAULT = new BFormat("");
  public static BFormat make(String pattern) { return pattern == null || pattern.isEmpty() ? DEFAULT : new BFormat(pattern); }
  private BFormat(String pattern) { this.pattern = pattern; }

  public String getFormat() { return pattern; }

  public String format(BObject base, Context cx)
  {
    StringBuilder sb = new StringBuilder();
    String[] parts = pattern.split("%", -1);
    for (int i = 0; i < parts.length; ++i)
    {
      if (i % 2 == 0 || i == parts.length - 1) { sb.append(i % 2 == 0 ? parts[i] : "%" + parts[i]); continue; }
      sb.append(parts[i].isEmpty() ? "%" : eval(parts[i], base, cx));
    }
    return sb.toString();
  }

  private static String eval(String script, BObject base, Context cx)
  {
    if (script.startsWith("lexicon(") && script.endsWith(")"))
    {
      String key = script.substring(8, script.length() - 1);
      int colon = key.indexOf(':');
      return Lexicon.make(key.substring(0, colon)).getText(key.substring(colon + 1));
    }
    Object cur = base;
    for (String name : script.split("\\."))
    {
      if (cur == null) return "null";
      if (name.equals("parent")) cur = ((BComplex) cur).getParent();
      else if (name.equals("displayName")) cur = cur instanceof BComplex ? ((BComplex) cur).getDisplayName(cx) : cur.toString();
      else if (name.equals("name")) cur = ((BComplex) cur).getName();
      else if (cur instanceof BComplex) cur = ((BComplex) cur).get(name);
      else return "%" + script + "%";
    }
    return cur instanceof BValue ? ((BValue) cur).toString(cx) : String.valueOf(cur);
  }

  @Override public String encodeToString() { return pattern; }
  @Override public BObject decodeFromString(String s) { return make(s); }

  public static final Type TYPE = Sys.loadType(BFormat.class);
  @Override public Type getType() { return TYPE; }
  private final String pattern;
}
