// Stand-in for the product's NCS platform module (not available): its config of the backup channel.
package standin.platform;

import com.tridium.cloudLink.backup.BackupJobState;
import com.tridium.cloudLink.channel.BIBackupChannelConfig;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import java.util.HashMap;
import java.util.Map;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The backup channel's config of platformType NCS: the file-upload operations, and the metadata a
 * backup file is uploaded with (operation "backup", the station and the backup's note).
 */
public class BNcsBackupChannelConfig extends BNcsChannelConfig implements BIBackupChannelConfig
{
  /** The operations of the backup channel. */
  static final String[] OPERATIONS = { IStartFileUploadHandler.getOperationId(), IEndFileUploadHandler.getOperationId() };

  public BNcsBackupChannelConfig() { }

  public BNcsBackupChannelConfig(String transportType, String authenticatorId)
  {
    super(transportType, authenticatorId, OPERATIONS);
  }

  @Override
  public Map<String, String> getMetadata(BackupJobState expectedJobState, Context context)
  {
    Map<String, String> metadata = new HashMap<>();
    metadata.put("operation", "backup");
    metadata.put("station", Sys.getStation().getStationName());
    metadata.put("note", expectedJobState.getNotes());
    return metadata;
  }

  public static final Type TYPE = Sys.loadType(BNcsBackupChannelConfig.class);
  @Override public Type getType() { return TYPE; }
}
