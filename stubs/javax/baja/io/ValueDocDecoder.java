// Stand-in for the Niagara framework's javax.baja.io.ValueDocDecoder: holds only what cloudLink calls.
package javax.baja.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a BOG document: &lt;bajaObjectGraph&gt; holding one &lt;p&gt; element per value, with
 * n (name), t (type "module:Name"), v (a simple's string), f (flags) and x (facets).
 */
public class ValueDocDecoder implements AutoCloseable
{
  public ValueDocDecoder(InputStream in) { this.in = in; }
  public ValueDocDecoder(File file) throws IOException { this(new FileInputStream(file)); }
  public ValueDocDecoder(BOrd ord) throws IOException
  {
    this(openOrd(ord));
  }

  private static InputStream openOrd(BOrd ord) throws IOException
  {
    String s = ord.toString();
    if (s.startsWith("module://"))
    {
      String path = s.substring(9);
      InputStream in = ValueDocDecoder.class.getResourceAsStream(path.substring(path.indexOf('/')));
      if (in == null) throw new IOException("Not found: " + s);
      return in;
    }
    if (s.startsWith("file:")) return new FileInputStream(new File(Sys.getStationHome(), s.substring(5).replace("^", "")));
    throw new IOException("Cannot read " + s);
  }

  /** The document's root value, with all its descendants. */
  public BValue decodeDocument() throws Exception
  {
    Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equals("p")) return decodeNew((Element) n);
    throw new IOException("Empty document");
  }

  private BValue decodeNew(Element e) throws Exception
  {
    Type t = Sys.getType(e.getAttribute("t"));
    if (t.isSimple()) return (BValue) ((BSimple) t.getInstance()).decodeFromString(e.getAttribute("v"));
    BComplex c = (BComplex) t.getInstance();
    decodeChildren(c, e);
    return c;
  }

  private void decodeChildren(BComplex parent, Element e) throws Exception
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element) || !n.getNodeName().equals("p")) continue;
      Element ce = (Element) n;
      String name = ce.getAttribute("n");
      Property p = parent.getProperty(name);
      int flags = ce.hasAttribute("f") ? Flags.decodeFromString(ce.getAttribute("f")) : 0;
      BFacets facets = ce.hasAttribute("x") ? (BFacets) BFacets.NULL.decodeFromString(ce.getAttribute("x")) : BFacets.NULL;
      if (p == null || p.isDynamic() && ce.hasAttribute("t"))
      {
        if (p != null) ((BComponent) parent).remove(p);
        BValue v = decodeNew(ce);
        if (parent instanceof BComponent) ((BComponent) parent).add(name, v, flags, facets, null);
        else ((BVector) parent).add(name, v);
        continue;
      }
      BValue cur = parent.get(p);
      if (ce.hasAttribute("f")) parent.setFlags(p, flags);
      if (ce.hasAttribute("t") && !ce.getAttribute("t").equals(cur.getType().toString()))
        parent.set(p, decodeNew(ce));
      else if (cur instanceof BSimple)
        parent.set(p, (BValue) ((BSimple) cur).decodeFromString(ce.getAttribute("v")));
      else
        decodeChildren((BComplex) cur, ce);
    }
  }

  @Override public void close() throws IOException { in.close(); }

  private final InputStream in;
}
