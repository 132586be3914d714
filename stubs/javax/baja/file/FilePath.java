// Stand-in for the Niagara framework's javax.baja.file.FilePath: holds only what cloudLink calls.
package javax.baja.file;

import java.io.File;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;

/**
 * The body of a file: ord, a path of names joined by '/'. A path starting with '^' (or '^^') is in
 * the station folder; any other is a path of the machine's file system.
 */
public class FilePath implements OrdQuery
{
  public FilePath(String body) { this.body = body; }

  @Override public String getScheme() { return "file"; }
  @Override public String getBody() { return body; }

  /** The last name of the path. */
  public String getName() { return body.substring(Math.max(body.lastIndexOf('/'), root().length() - 1) + 1); }

  /** The path of the folder holding this one, or null at the root. */
  public FilePath getParent()
  {
    int slash = body.lastIndexOf('/');
    if (slash >= root().length()) return new FilePath(body.substring(0, slash));
    return body.equals(root()) ? null : new FilePath(root());
  }

  /** The path of the name in this folder. */
  public FilePath merge(String name)
  {
    return new FilePath(body.equals(root()) || body.endsWith("/") ? body + name : body + '/' + name);
  }

  /** The file of the path on this machine. */
  File toLocalFile()
  {
    String root = root();
    return root.startsWith("^") ? new File(Sys.getStationHome(), body.substring(root.length())) : new File(body);
  }

  /** The station-folder mark the path starts with, "/" for an absolute path, or "". */
  private String root()
  {
    int n = 0;
    while (n < body.length() && body.charAt(n) == '^') n++;
    return n > 0 ? body.substring(0, n) : body.startsWith("/") ? "/" : "";
  }

  @Override public boolean equals(Object o) { return o instanceof FilePath && ((FilePath) o).body.equals(body); }
  @Override public int hashCode() { return body.hashCode(); }
  @Override public String toString() { return "file:" + body; }

  private final String body;
}
