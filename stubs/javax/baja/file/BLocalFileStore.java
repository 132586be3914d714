// Stand-in for the Niagara framework's javax.baja.file.BLocalFileStore: holds only what cloudLink calls.
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A file's bytes kept in a file of this machine's file system. */
public class BLocalFileStore extends BObject implements BIFileStore
{
  public BLocalFileStore(FilePath path, File file)
  {
    this.path = path;
    this.file = file;
  }

  public File getLocalFile() { return file; }

  @Override public FilePath getFilePath() { return path; }
  @Override public InputStream getInputStream() throws IOException { return Files.newInputStream(file.toPath()); }
  @Override public OutputStream getOutputStream() throws IOException { return Files.newOutputStream(file.toPath()); }
  @Override public void delete() throws IOException { Files.deleteIfExists(file.toPath()); }

  public static final Type TYPE = Sys.loadType(BLocalFileStore.class);
  @Override public Type getType() { return TYPE; }

  private final FilePath path;
  private final File file;
}
