// Stand-in for the product's NCS platform module (not available): its config of the schedules channel.
package standin.platform;

import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.msg.ISendScheduleHandler;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The schedules channel's config of platformType NCS: the transport config of exportSchedule, whether
 * exports go to the cloud (uploadToCloud, which records the version sent), and whether an iCalendar
 * that names no Niagara schedule class is imported by the heuristic reverter (useHeuristics).
 */
public class BNcsScheduleChannelConfig extends BNcsChannelConfig implements IUploadChannelConfig
{
  public static final Property uploadToCloud = newProperty(0, true, null);
  public static final Property useHeuristics = newProperty(0, false, null);

  public BNcsScheduleChannelConfig() { }

  public BNcsScheduleChannelConfig(String transportType, String authenticatorId)
  {
    super(transportType, authenticatorId, ISendScheduleHandler.getOperationId());
  }

  @Override public boolean getUploadToCloud() { return getBoolean(uploadToCloud); }
  @Override public boolean getSaveToFile() { return false; }
  @Override public String getConnectionInfoName() { return ""; }

  public static final Type TYPE = Sys.loadType(BNcsScheduleChannelConfig.class);
  @Override public Type getType() { return TYPE; }
}
