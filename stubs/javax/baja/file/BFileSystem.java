// Stand-in for the Niagara framework's javax.baja.file.BFileSystem: holds only what cloudLink calls.
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The file space of this machine's file system, resolving file: ords. A file is a BDataFile of the
 * type whose NiagaraType names its extension (a .edist2 file is a cloudLink:EncryptedDistributionFile).
 */
public final class BFileSystem extends BObject
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  /** The file of the path, or null when there is none. */
  public BIFile findFile(FilePath path)
  {
    File f = path.toLocalFile();
    return f.isFile() ? file(path, f) : null;
  }

  /** The file of the path, made empty (with its folders) when there is none. */
  public BIFile makeFile(FilePath path) throws IOException
  {
    File f = path.toLocalFile();
    if (!f.isFile())
    {
      f.getAbsoluteFile().getParentFile().mkdirs();
      Files.createFile(f.toPath());
    }
    return file(path, f);
  }

  /** Moves the file to the other path, replacing a file there. */
  public void move(FilePath from, FilePath to) throws IOException
  {
    Files.move(from.toLocalFile().toPath(), to.toLocalFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** The file or folder of the path on this machine. */
  public File pathToLocalFile(FilePath path) { return path.toLocalFile(); }

  /** Resolves the body of a file: ord to its file. */
  public static BObject resolve(String body, BObject base, Context cx)
  {
    BIFile f = INSTANCE.findFile(new FilePath(body));
    if (f == null) throw new UnresolvedException("file:" + body);
    return (BObject) f;
  }

  private static BIFile file(FilePath path, File f)
  {
    BLocalFileStore store = new BLocalFileStore(path, f);
    String name = f.getName();
    String ext = name.substring(name.lastIndexOf('.') + 1);
    for (TypeInfo info : Sys.getRegistry().getConcreteTypes(BDataFile.TYPE.getTypeInfo()))
    {
      Class<?> c = info.getType().getTypeClass();
      NiagaraType t = c.getAnnotation(NiagaraType.class);
      if (t == null || !t.ext().name().equalsIgnoreCase(ext)) continue;
      try { return (BIFile) c.getConstructor(BIFileStore.class).newInstance(store); }
      catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot make a " + info, e); }
    }
    return new BDataFile(store);
  }

  public static final Type TYPE = Sys.loadType(BFileSystem.class);
  @Override public Type getType() { return TYPE; }

  private BFileSystem() {}
}
