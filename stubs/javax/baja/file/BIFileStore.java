// Stand-in for the Niagara framework's javax.baja.file.BIFileStore: holds only what cloudLink calls.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.baja.sys.BInterface;

/** Where a file's bytes are kept. */
public interface BIFileStore extends BInterface
{
  FilePath getFilePath();
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;
  void delete() throws IOException;
}
