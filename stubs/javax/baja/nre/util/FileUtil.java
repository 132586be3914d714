// Stand-in for the Niagara framework's javax.baja.nre.util.FileUtil: holds only what cloudLink calls.
package javax.baja.nre.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil
{
  /** Copies the input to its end into the output. */
  public static void pipe(InputStream in, OutputStream out) throws IOException { in.transferTo(out); }

  private FileUtil() {}
}
