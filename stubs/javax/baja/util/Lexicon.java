// Stand-in for the Niagara framework's javax.baja.util.Lexicon: holds only what cloudLink calls.
package javax.baja.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** A module's localized texts, read from "<module>.lexicon" (properties format) on the classpath. */
public final class Lexicon
{
  public static Lexicon make(String module)
  {
    return lexicons.computeIfAbsent(module, Lexicon::new);
  }

  public static Lexicon make(Class<?> cls) { return make(javax.baja.sys.Sys.loadType(cls).getModuleName()); }

  private Lexicon(String module)
  {
    this.module = module;
    try (InputStream in = Lexicon.class.getResourceAsStream("/" + module + ".lexicon"))
    {
      if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (Exception ignored) { }
  }

  public String getModuleName() { return module; }

  /** The text, or null when the key is missing. */
  public String get(String key) { return props.getProperty(key); }
  public String get(String key, String def) { return props.getProperty(key, def); }

  /** The text, or the key itself when it is missing. */
  public String getText(String key) { return props.getProperty(key, key); }

  public String getText(String key, Object... args)
  {
    String t = getText(key);
    return args == null || args.length == 0 ? t : MessageFormat.format(t, args);
  }

  /** "cloudIdManager" reads "Cloud Id Manager". */
  public static String toFriendly(String name)
  {
    if (name == null) return null;
    name = javax.baja.naming.SlotPath.unescape(name);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); ++i)
    {
      char c = name.charAt(i);
      if (i == 0) c = Character.toUpperCase(c);
      else if (Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1))) sb.append(' ');
      sb.append(c);
    }
    return sb.toString();
  }

  private static final Map<String, Lexicon> lexicons = new ConcurrentHashMap<>();
  private final String module;
  private final Properties props = new Properties();
}
