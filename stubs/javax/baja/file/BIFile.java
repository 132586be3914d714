// Stand-in for the Niagara framework's javax.baja.file.BIFile: holds only what cloudLink calls.
package javax.baja.file;

import java.io.IOException;
import java.io.OutputStream;
import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;

/** A file of a file space. */
public interface BIFile extends BInterface
{
  BIFileStore getStore();
  OutputStream getOutputStream() throws IOException;
  void delete() throws IOException;
  BOrd getNavOrd();
  BOrd getOrdInSession();
}
