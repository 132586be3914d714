// Stand-in for the Niagara framework's javax.baja.neql.NeqlQuery: holds only what cloudLink calls.
package javax.baja.neql;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;

/**
 * The neql: ord scheme: a predicate on tags, such as "n:point and nc:cloudId",
 * "nc:cloudId and not nc:excluded" or "nc:cloudId = 'id'", with and, or, not, parentheses,
 * and = against a quoted value. {name} stands for the value of the facet name of the
 * context, quoted. It resolves to the components at and below the base that match, in tree order.
 */
public final class NeqlQuery
{
  public static BObject resolve(String body, BObject base, Context cx)
  {
    Predicate<Entity> p = new NeqlQuery(substitute(body, cx)).parse();
    BObject root = base != null ? base : Sys.getStation();
    if (!(root instanceof BComponent)) throw new UnresolvedException("neql: needs a component base, not " + root);
    List<BIEntity> found = new ArrayList<>();
    collect((BComponent) root, p, found);
    return new BQueryResult<>(found);
  }

  /** Parses the body, its {name} variables standing for any value; a SyntaxException when it does not parse. */
  public static void parse(String body)
  {
    new NeqlQuery(body.replaceAll("\\{\\w+\\}", "''")).parse();
  }

  private static void collect(BComponent c, Predicate<Entity> p, List<BIEntity> found)
  {
    if (p.test(c)) found.add(c);
    for (BComponent child : c.getChildComponents()) collect(child, p, found);
  }

  private static String substitute(String body, Context cx)
  {
    Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(body);
    StringBuilder sb = new StringBuilder();
    while (m.find())
    {
      Object v = cx instanceof BFacets ? ((BFacets) cx).get(m.group(1)) : null;
      if (v == null) throw new UnresolvedException("neql: no value for {" + m.group(1) + "}");
      m.appendReplacement(sb, Matcher.quoteReplacement("'" + v.toString().replace("'", "\\'") + "'"));
    }
    return m.appendTail(sb).toString();
  }

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  private NeqlQuery(String text)
  {
    Matcher m = TOKEN.matcher(text);
    for (int at = 0; at < text.length(); at = m.end())
    {
      if (!m.find(at) || m.start() != at) throw syntax(text);
      if (!m.group().isBlank()) tokens.add(m.group());
    }
    this.text = text;
  }

  private Predicate<Entity> parse()
  {
    Predicate<Entity> p = or();
    if (pos < tokens.size()) throw syntax(text);
    return p;
  }

  private Predicate<Entity> or()
  {
    Predicate<Entity> p = and();
    while (accept("or")) p = p.or(and());
    return p;
  }

  private Predicate<Entity> and()
  {
    Predicate<Entity> p = unary();
    while (accept("and")) p = p.and(unary());
    return p;
  }

  private Predicate<Entity> unary()
  {
    if (accept("not")) return unary().negate();
    if (accept("("))
    {
      Predicate<Entity> p = or();
      if (!accept(")")) throw syntax(text);
      return p;
    }
    String name = next();
    if (!name.matches("[\\w$]+(:[\\w$]+)?") || name.matches("(?i)and|or|not")) throw syntax(text);
    Id id = Id.newId(name);
    if (!accept("=")) return e -> e.tags().contains(id);
    String literal = next();
    if (!literal.matches("'.*'|\".*\"")) throw syntax(text);
    String value = literal.substring(1, literal.length() - 1).replace("\\'", "'").replace("\\\"", "\"");
    return e -> e.tags().get(id).map(v -> valueString(v).equals(value)).orElse(false);
  }

  private static String valueString(Object v)
  {
    try { return v instanceof BSimple ? ((BSimple) v).encodeToString() : v.toString(); }
    catch (Exception e) { return v.toString(); }
  }

  private boolean accept(String token)
  {
    if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) { ++pos; return true; }
    return false;
  }

  private String next()
  {
    if (pos >= tokens.size()) throw syntax(text);
    return tokens.get(pos++);
  }

  private static SyntaxException syntax(String text)
  {
    return new SyntaxException("Invalid NEQL: " + text);
  }

  private static final Pattern TOKEN = Pattern.compile("\\s+|=|\\(|\\)|'(\\\\.|[^'\\\\])*'|\"(\\\\.|[^\"\\\\])*\"|[\\w$:]+");

  private final String text;
  private final List<String> tokens = new ArrayList<>();
  private int pos;
}
