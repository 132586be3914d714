// Stand-in for the Niagara framework's javax.baja.naming.SlotPath: holds only what cloudLink calls.
package javax.baja.naming;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A path of slot names, "slot:/Services/CloudConnectionService". Names are escaped: a character
 * that is not a letter, digit or underscore (and a leading digit) becomes $xx, its UTF-8 bytes in hex.
 */
public class SlotPath
{
  public SlotPath(String ord)
  {
    this.body = ord.startsWith("slot:") ? ord.substring(5) : ord;
  }

  public String getBody() { return body; }

  public String[] getNames()
  {
    List<String> names = new ArrayList<>();
    for (String n : body.split("/")) if (!n.isEmpty()) names.add(n);
    return names.toArray(new String[0]);
  }

  @Override public String toString() { return "slot:" + body; }
  /** The path with its names unescaped. */
  public String toDisplayString() { return SlotPath.unescape(body); }
  @Override public boolean equals(Object o) { return o instanceof SlotPath && ((SlotPath) o).body.equals(body); }
  @Override public int hashCode() { return body.hashCode(); }

  public static String escape(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      boolean ok = c < 128 && (Character.isLetter(c) || c == '_' || Character.isDigit(c) && i > 0);
      if (ok) { sb.append(c); continue; }
      for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) sb.append(String.format("$%02x", b & 0xff));
    }
    return sb.toString();
  }

  public static String unescape(String s)
  {
    if (s == null || s.indexOf('$') < 0) return s;
    byte[] out = new byte[s.length() * 3];
    int n = 0;
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      if (c == '$' && i + 2 < s.length() + 0 && i + 2 <= s.length() - 1 + 0 && isHex(s, i + 1))
      {
        out[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
        i += 2;
      }
      else for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) out[n++] = b;
    }
    return new String(out, 0, n, StandardCharsets.UTF_8);
  }

  private static boolean isHex(String s, int i)
  {
    return i + 1 < s.length() && Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0;
  }

  private final String body;
}
