// Stand-in for the Niagara framework's javax.baja.naming.BOrd: holds only what cloudLink calls.
package javax.baja.naming;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.io.ValueDocDecoder;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An object resolution descriptor: queries joined by '|', each "scheme:body". Resolves station:,
 * slot:, module:// (a BOG file read from the classpath), local: and the schemes registered by
 * other parts of the host (neql:, bql:).
 */
public final class BOrd extends BSimple
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;

  public static BOrd make(String s) { return s == null || s.isEmpty() || s.equals("null") ? NULL : new BOrd(s); }
  public static BOrd make(BOrd base, BOrd child) { return make(base, child.toString()); }
  public static BOrd make(BOrd base, String child) { return base.isNull() ? make(child) : make(base + "|" + child); }
  private BOrd(String s) { this.s = s; }

  public boolean isNull() { return this == NULL || s.equals("null"); }

  /** Resolves against the station. */
  public BObject get() { return get(null); }

  /** Resolves against the base, or the station when there is none. */
  public BObject get(BObject base) { return get(base, null); }

  /** Resolves against the base; the context reaches the query schemes (facets fill a query's {name} variables). */
  public BObject get(BObject base, Context cx)
  {
    if (isNull()) throw new UnresolvedException("null ord");
    BObject cur = base;
    for (String[] q : queries()) cur = resolve(q[0], q[1], cur, cx);
    if (cur == null) throw new UnresolvedException(s);
    return cur;
  }

  /**
   * The ord's queries, those of the file: scheme as FilePaths; checks, resolving nothing, that each
   * has a known scheme and that a bql or neql body parses.
   */
  public OrdQuery[] parse()
  {
    String[][] qs = queries();
    OrdQuery[] out = new OrdQuery[qs.length];
    for (int i = 0; i < qs.length; i++)
    {
      String scheme = qs[i][0], body = qs[i][1];
      if (scheme.equals("bql")) bqlType(body);
      else if (scheme.equals("neql")) javax.baja.neql.NeqlQuery.parse(body);
      else if (!scheme.matches("local|ip|station|slot|module|file") && !schemes.containsKey(scheme))
        throw new UnknownSchemeException("Unknown scheme " + scheme + " in " + this);
      out[i] = scheme.equals("file") ? new javax.baja.file.FilePath(body) : new OrdQuery()
      {
        public String getScheme() { return scheme; }
        public String getBody() { return body; }
      };
    }
    return out;
  }

  /** The queries joined by '|', each as its scheme and body. */
  private String[][] queries()
  {
    return java.util.Arrays.stream(s.split("\\|")).map(String::trim).map(q -> q.indexOf(':') < 0
      ? new String[] { "slot", q } : new String[] { q.substring(0, q.indexOf(':')), q.substring(q.indexOf(':') + 1) }).toArray(String[][]::new);
  }

  public OrdTarget resolve() { return new OrdTarget(get()); }
  public OrdTarget resolve(BObject base) { return new OrdTarget(get(base)); }

  private BObject resolve(String scheme, String body, BObject cur, Context cx)
  {
    switch (scheme)
    {
      case "local": return cur;
      case "ip": return new BIpHost(body);
      case "station":
        if (Sys.getStation() == null) throw new UnresolvedException("No station");
        return Sys.getStation();
      case "slot":
      {
        BObject c = cur;
        if (body.startsWith("/") || c == null)
        {
          if (c == null) c = Sys.getStation();
          while (c instanceof BComplex && ((BComplex) c).getParent() != null) c = ((BComplex) c).getParent();
        }
        for (String n : new SlotPath(body).getNames())
        {
          if (n.equals("..")) { c = ((BComplex) c).getParent(); continue; }
          BValue v = c instanceof BComplex ? ((BComplex) c).get(n) : null;
          if (v == null) throw new UnresolvedException(toString());
          c = v;
        }
        return c;
      }
      case "module":
      {
        String path = body.startsWith("//") ? body.substring(2) : body;
        int slash = path.indexOf('/');
        String file = path.substring(slash + 1);
        InputStream in = BOrd.class.getResourceAsStream("/" + file);
        if (in == null) throw new UnresolvedException(toString());
        try (ValueDocDecoder decoder = new ValueDocDecoder(in))
        {
          return decoder.decodeDocument();
        }
        catch (Exception e)
        {
          throw new UnresolvedException(toString() + ": " + e);
        }
      }
      case "bql": return bql(body, cur == null ? Sys.getStation() : cur);
      default:
        SchemeResolver f = schemes.get(scheme);
        if (f == null) throw new UnknownSchemeException("Unknown scheme " + scheme + " in " + this);
        return f.resolve(body, cur, cx);
    }
  }

  /** "select [columns] from module:Type": the running components of the type at or under the base. */
  private BObject bql(String body, BObject base)
  {
    Type t = Sys.getType(bqlType(body));
    java.util.List<BComponent> out = new java.util.ArrayList<>();
    collect(base, t, out);
    return new BQueryResult<>(out);
  }

  /** The type named by a bql body. */
  private static String bqlType(String body)
  {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)select\\s+(?:.+?\\s+)?from\\s+(\\S+)\\s*").matcher(body);
    if (!m.matches()) throw new SyntaxException("Cannot parse bql: " + body);
    return m.group(1);
  }

  private static void collect(BObject o, Type t, java.util.List<BComponent> out)
  {
    if (!(o instanceof BComponent)) return;
    BComponent c = (BComponent) o;
    if (c.getType().is(t)) out.add(c);
    for (BComponent child : c.getChildComponents()) collect(child, t, out);
  }

  /** Resolves a query scheme: its body, the object resolved so far and the caller's context. */
  public interface SchemeResolver
  {
    BObject resolve(String body, BObject base, Context cx);
  }

  /** Lets another part of the host resolve a scheme. */
  public static void registerScheme(String scheme, SchemeResolver resolver)
  {
    schemes.put(scheme, resolver);
  }

  @Override public String encodeToString() { return s; }
  @Override public BObject decodeFromString(String s) { return make(s); }
  @Override public String toString() { return s; }

  public static final Type TYPE = Sys.loadType(BOrd.class);
  @Override public Type getType() { return TYPE; }

  private static final Map<String, SchemeResolver> schemes = new ConcurrentHashMap<>();
  static
  {
    registerScheme("neql", javax.baja.neql.NeqlQuery::resolve);
    registerScheme("file", javax.baja.file.BFileSystem::resolve);
  }
  private final String s;
}
