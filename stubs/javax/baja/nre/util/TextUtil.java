// Stand-in for the Niagara framework's javax.baja.nre.util.TextUtil: holds only what cloudLink calls.
package javax.baja.nre.util;

import java.util.Locale;

public final class TextUtil
{
  public static String toLowerCase(String s) { return s.toLowerCase(Locale.ROOT); }
  public static String toUpperCase(String s) { return s.toUpperCase(Locale.ROOT); }

  private TextUtil() {}
}
