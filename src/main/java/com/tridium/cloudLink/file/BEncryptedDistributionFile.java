package com.tridium.cloudLink.file;

import com.tridium.nre.security.PBEDecryptingInputStream;
import com.tridium.nre.security.SecretChars;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.agent.AgentList;
import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.FileExt;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.FileUtil;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An encrypted distribution file (*.edist2). The encrypted *.edist2 file can be
 * decrypted with a passphrase to the standard *.dist extension.
 */
@NiagaraType(ext = @FileExt(name = "edist2"))
public class BEncryptedDistributionFile extends BDataFile
{
  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BEncryptedDistributionFile.class);

  //endregion Type

  //region Lifecycle

  /**
   *
   * @param fileStore The storage container.
   */
  public BEncryptedDistributionFile(BIFileStore fileStore)
  {
    super(fileStore);
  }

  public BEncryptedDistributionFile() {}

  //endregion Lifecycle

  //region File Properties

  ///  Get the file's mime-type.
  @Override
  public String getMimeType()
  {
    return MIME_TYPE;
  }

  /** Get the icon. */
  @Override
  public BIcon getIcon()
  {
    return ICON;
  }

  //endregion File Properties

  //region Agentable
  
  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
  
    list.toBottom("web:FileDownloadView");
  
    return list;
  }
  
  //endregion Agentable
  
  //region RPC
  
  /**
   * @return {@code true} if an unencrypted distribution file is available to download.
   */
  @NiagaraRpc(permissions = "R", isSecure = true, transports = @Transport(type = TransportType.box))
  public boolean isDistFileAvailable(Context cx)
  {
    return getFileSpace().findFile(getDistFilePath()) != null;
  }

  //endregion RPC

  //region Content
  
  private FilePath getDistFilePath()
  {
    FilePath dfile = getFilePath();
    return dfile.getParent().merge(toDistFileName(dfile.getName()));
  }

  private FilePath getTmpFilePath()
  {
    FilePath dfile = getFilePath();
    return dfile.getParent().merge(toTmpFileName(dfile.getName()));
  }

  /**
   * Replace ".edist2" with ".dist"
   */
  public static String toDistFileName(String eDistFileName)
  {
    return EDIST_PATTERN.matcher(eDistFileName.trim()).replaceFirst(".dist");
  }

  /**
   * Replace ".edist2" with ".tmp"
   */
  private static String toTmpFileName(String eDistFileName)
  {
    return EDIST_PATTERN.matcher(eDistFileName.trim()).replaceFirst(".tmp");
  }
  
  @NiagaraRpc(permissions = "RW", isSecure = true, transports = @Transport(type = TransportType.box))
  public String decryptToDist(String passphrase, Context cx)
  {
    BIFile newFile = null;

    try
    {
      log.fine("Attempting to decrypt a DIST file");

      FilePath newPath = getDistFilePath();
      FilePath tmpPath = getTmpFilePath();

      newFile = getFileSpace().makeFile(tmpPath);

      try (SecretChars secret = new SecretChars(passphrase.toCharArray(), false);
           InputStream in = new PBEDecryptingInputStream(getInputStream(), secret);
           OutputStream out = new BufferedOutputStream(newFile.getOutputStream()))
      {
        FileUtil.pipe(in, out);
      }

      log.fine("Successfully decrypted to temporary DIST file: " + newFile.getNavOrd());

      BIFile oldFile = getFileSpace().findFile(newPath);
      if (oldFile != null)
      {
        log.fine("Attempting to delete old DIST file");
        oldFile.delete();
      }

      getFileSpace().move(tmpPath, newPath);
      BIFile finalFile = getFileSpace().findFile(newPath);
      if (finalFile == null) return "";

      BOrd finalOrd = finalFile.getOrdInSession();
      if (finalOrd == null) return "";

      return finalOrd.toString();
    }
    catch (IOException | SecurityException ex)
    {
      log.log(Level.INFO, "Unable to decrypt backup", log.isLoggable(Level.FINE) ? ex : null);
    }

    try
    {
      // Attempt cleanup
      if (newFile != null)
        newFile.delete();
    }
    catch (Exception ignore) {}

    return "";
  }
  
  //endregion Content

  //region Fields

  private static final Pattern EDIST_PATTERN =
    Pattern.compile("\\.edist2$", Pattern.CASE_INSENSITIVE);

  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");

  private static final BIcon ICON = BIcon.std("modules.png");

  private static final String MIME_TYPE = "application/vnd.tridium.baja.v0+edist2";

  //endregion Fields

}
