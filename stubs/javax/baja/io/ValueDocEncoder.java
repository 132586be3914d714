// Stand-in for the Niagara framework's javax.baja.io.ValueDocEncoder: holds only what cloudLink calls.
package javax.baja.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

/**
 * Writes a BOG document that ValueDocDecoder reads back: frozen properties that differ from
 * their defaults (inside a frozen complex, from its default's), and every dynamic property,
 * transient ones left out.
 */
public class ValueDocEncoder implements AutoCloseable
{
  public ValueDocEncoder(OutputStream out) { this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8); }

  public void encodeDocument(BValue value) throws IOException
  {
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bajaObjectGraph version=\"4.0\">\n");
    encode(null, value, null, null, 1);
    out.write("</bajaObjectGraph>\n");
    out.flush();
  }

  /** def: the default the value is written against, or null for its slots' own defaults. */
  private void encode(BComplex parent, BValue v, Property p, BValue def, int depth) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("  ".repeat(depth)).append("<p");
    if (p != null) sb.append(" n=\"").append(esc(p.getName())).append('"');
    boolean typed = p == null || p.isDynamic() || p.getDefaultValue().getType() != v.getType();
    if (typed) sb.append(" t=\"").append(v.getType()).append('"');
    if (p != null && parent.getFlags(p) != (p.isDynamic() ? 0 : p.getDefaultFlags()))
      sb.append(" f=\"").append(Flags.encodeToString(parent.getFlags(p))).append('"');
    if (p != null && p.isDynamic() && !p.getFacets().isNull())
      sb.append(" x=\"").append(esc(p.getFacets().encodeToString())).append('"');
    if (v instanceof BSimple)
    {
      out.write(sb.append(" v=\"").append(esc(((BSimple) v).encodeToString())).append("\"/>\n").toString());
      return;
    }
    out.write(sb.append(">\n").toString());
    BComplex c = (BComplex) v;
    BComplex cdef = def instanceof BComplex && def.getType() == c.getType() ? (BComplex) def : null;
    for (Property cp : c.getPropertiesArray())
    {
      if ((c.getFlags(cp) & Flags.TRANSIENT) != 0) continue;
      BValue cv = c.get(cp);
      BValue dv = !cp.isFrozen() ? null : cdef != null ? cdef.get(cp) : cp.getDefaultValue();
      if (cp.isFrozen() && c.getFlags(cp) == cp.getDefaultFlags() && cv.equivalent(dv)) continue;
      encode(c, cv, cp, dv, depth + 1);
    }
    out.write("  ".repeat(depth) + "</p>\n");
  }

  private static String esc(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
  }

  @Override public void close() throws IOException { out.close(); }

  private final Writer out;
}
