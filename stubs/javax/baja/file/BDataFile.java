// Stand-in for the Niagara framework's javax.baja.file.BDataFile: holds only what cloudLink calls.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A file of bytes in the file system, read and written through its store. */
public class BDataFile extends BObject implements BIFile
{
  public BDataFile(BIFileStore store) { this.store = store; }
  public BDataFile() { this(null); }

  @Override public BIFileStore getStore() { return store; }
  public FilePath getFilePath() { return store.getFilePath(); }
  public BFileSystem getFileSpace() { return BFileSystem.INSTANCE; }
  public InputStream getInputStream() throws IOException { return store.getInputStream(); }
  @Override public OutputStream getOutputStream() throws IOException { return store.getOutputStream(); }
  @Override public void delete() throws IOException { store.delete(); }
  @Override public BOrd getNavOrd() { return BOrd.make(getFilePath().toString()); }
  @Override public BOrd getOrdInSession() { return getNavOrd(); }

  public String getMimeType() { return "application/octet-stream"; }

  /** The views of the file, the preferred first. */
  public AgentList getAgents(Context cx) { return new AgentList(); }

  public static final Type TYPE = Sys.loadType(BDataFile.class);
  @Override public Type getType() { return TYPE; }

  private final BIFileStore store;
}
