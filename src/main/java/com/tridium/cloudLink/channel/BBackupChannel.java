package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.backup.BCloudBackupPolicy;
import com.tridium.cloudLink.backup.BCloudBackupPolicyContainer;
import com.tridium.cloudLink.backup.BackupJobState;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.nre.security.PBEEncryptingOutputStream;
import com.tridium.nre.security.SecretChars;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBackupChannel uploads backups of the station to the cloud: the station's files, less the
 * excluded files and folders, as a distribution (a zip file) encrypted with the backup's key
 * (an .edist2 file), through the platform's file uploader.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "channelType",
    type = "BString",
    defaultValue = "BString.make(CLOUD_LINK_CHANNEL_BACKUP)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "policies",
    type = "BCloudBackupPolicyContainer",
    defaultValue = "new BCloudBackupPolicyContainer()"
  )
})
public class BBackupChannel extends BAbstractClientChannel
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "channelType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code channelType} property.
   */
  @Generated
  public static final Property channelType = newProperty(1, BString.make("Backup"),null);

////////////////////////////////////////////////////////////////
// Property "policies"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code policies} property.
   * @see #getPolicies
   * @see #setPolicies
   */
  @Generated
  public static final Property policies = newProperty(0, new BCloudBackupPolicyContainer(),null);
  
  /** 
   * Get the {@code policies} property.
   * @see #policies
   */
  @Generated
  public BCloudBackupPolicyContainer getPolicies() { return (BCloudBackupPolicyContainer)get(policies); }
  
  /** 
   * Set the {@code policies} property.
   * @see #policies
   */
  @Generated
  public void setPolicies(BCloudBackupPolicyContainer v) { set(policies, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BBackupChannel.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Service type
   */
  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }

  /*
  *******************************************************************************
  *** General methods
  *******************************************************************************
  */

  /**
   * Backs the station up to the cloud: its files, less those whose names match one of the
   * excludeFiles patterns (separated by ';') and those in the excludeFolders, are written as a
   * distribution encrypted with the key and uploaded with the metadata of the channel config.
   *
   * @return a future completed when the cloud has taken the backup; it completes exceptionally with
   *         an InterruptedException when the job is canceled meanwhile.
   */
  public CompletableFuture<Void> backup(BJob job, String excludeFiles, BOrdList excludeFolders,
                                        String note, BPassword encryptionKey, Context cx)
  {
    CompletableFuture<Void> future = new CompletableFuture<>();

    Optional<String> errMsg = checkChannelConfig();
    if (errMsg.isPresent())
    {
      future.completeExceptionally(new IllegalStateException(errMsg.get()));
      return future;
    }

    if (!(getChannelConfig() instanceof BIBackupChannelConfig))
    {
      future.completeExceptionally(new IllegalStateException(BACKUP_ERROR + ": the channel config takes no backups"));
      return future;
    }

    Optional<FileUploader> uploader = getConnectionService().flatMap(ccs -> ccs.getFileUploader(this));
    if (!uploader.isPresent())
    {
      log.warning("Unable to get file uploader to upload backup.");
      future.completeExceptionally(new IllegalStateException("unable to get file uploader"));
      return future;
    }

    Map<String, String> metadata = ((BIBackupChannelConfig) getChannelConfig()).getMetadata(new BackupJobState(job, future, note), cx);
    String fileName = Sys.getStation().getStationName() + "_backup_" + LocalDateTime.now().format(FILE_TIME) + ".edist2";
    char[] key = encryptionKey.getValue().toCharArray();
    FileUploadRequest request = new FileUploadRequest(fileName, out -> writeBackup(job, excludeFiles, excludeFolders, key, out), metadata);

    job.log().message("cloudLink", "backup.job.upload", fileName);
    uploader.get().upload(request).whenComplete((result, err) ->
    {
      Throwable cause = err;
      while (cause != null && !(cause instanceof InterruptedException))
      {
        cause = cause.getCause();
      }

      if (err == null)
      {
        future.complete(null);
      }
      else
      {
        future.completeExceptionally(cause != null ? cause : err);
      }
    });

    return future;
  }

  /**
   * Writes the station's files, less the excluded ones, as a zip file encrypted with the key.
   */
  private void writeBackup(BJob job, String excludeFiles, BOrdList excludeFolders, char[] key, OutputStream out)
  {
    List<PathMatcher> fileMatchers = new ArrayList<>();
    for (String pattern : excludeFiles.split(";"))
    {
      if (!pattern.trim().isEmpty())
      {
        fileMatchers.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern.trim()));
      }
    }

    List<Path> folders = new ArrayList<>();
    for (BOrd ord : excludeFolders.toArray())
    {
      OrdQuery[] queries = ord.parse();
      if (queries.length == 1 && queries[0] instanceof FilePath)
      {
        folders.add(BFileSystem.INSTANCE.pathToLocalFile((FilePath) queries[0]).toPath().toAbsolutePath().normalize());
      }
      else
      {
        log.warning("Backup exclude folder is not a file ord: " + ord);
      }
    }

    Path home = Sys.getStationHome().toPath().toAbsolutePath().normalize();
    try (SecretChars passphrase = new SecretChars(key, false))
    {
      PBEEncryptingOutputStream encrypted = new PBEEncryptingOutputStream(out, passphrase);
      ZipOutputStream dist = new ZipOutputStream(encrypted);
      Files.walkFileTree(home, new SimpleFileVisitor<Path>()
      {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
        {
          return folders.contains(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
        {
          if (!job.isAlive())
          {
            throw new IOException(new InterruptedException(lex.getText("backup.job.canceled")));
          }

          Path name = file.getFileName();
          if (fileMatchers.stream().noneMatch(m -> m.matches(name)))
          {
            dist.putNextEntry(new ZipEntry(home.relativize(file).toString().replace(File.separatorChar, '/')));
            Files.copy(file, dist);
            dist.closeEntry();
          }
          return FileVisitResult.CONTINUE;
        }
      });
      dist.finish();
      encrypted.finish();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  protected void propagateStatus()
  {
    super.propagateStatus();
    BCloudBackupPolicyContainer[] containers = getChildren(BCloudBackupPolicyContainer.class);
    for (BCloudBackupPolicyContainer container : containers)
    {
      for (BCloudBackupPolicy policy : container.getChildren(BCloudBackupPolicy.class))
      {
        policy.updateStatus(); // propagate status to each policy
      }
    }
  }

  private Optional<String> checkChannelConfig()
  {
    StringBuilder err = checkChannelConfigCommon(BACKUP_ERROR);
    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("BackupChannel.icon"));
  }

  /*
  *******************************************************************************
  *** Fields
  *******************************************************************************
  */

  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");

  private static final String BACKUP_ERROR = "Could not send backup";

  private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
}
