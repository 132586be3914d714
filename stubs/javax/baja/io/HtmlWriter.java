// Stand-in for the Niagara framework's javax.baja.io.HtmlWriter: holds only what cloudLink calls.
package javax.baja.io;

import java.io.PrintWriter;
import java.io.Writer;

/** Writes table rows and cells; here as tab-separated lines. */
public class HtmlWriter extends PrintWriter
{
  public HtmlWriter(Writer out) { super(out, true); }

  public HtmlWriter w(Object s) { print(s); return this; }
  public HtmlWriter th(Object s) { print(s + "\t"); return this; }

  public void tr(Object... cells)
  {
    StringBuilder sb = new StringBuilder();
    for (Object c : cells) sb.append(sb.length() == 0 ? "" : "\t").append(c);
    println(sb);
  }
}
