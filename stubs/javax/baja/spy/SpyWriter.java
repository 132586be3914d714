// Stand-in for the Niagara framework's javax.baja.spy.SpyWriter: holds only what cloudLink calls.
package javax.baja.spy;

import java.io.Writer;
import javax.baja.io.HtmlWriter;

/** Writes a component's diagnostic page as plain lines. */
public class SpyWriter extends HtmlWriter
{
  public SpyWriter(Writer out) { super(out); }

  public void startProps(String title) { println("== " + title); }
  public void startProps() { }
  public void endProps() { println(); }
  public void startTable(boolean border) { }
  public void endTable() { }
  public void trTitle(Object title, int span) { println("-- " + title); }
  public void prop(Object name, Object value) { println(name + ": " + value); }
}
