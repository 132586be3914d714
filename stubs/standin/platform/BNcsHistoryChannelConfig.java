// Stand-in for the product's NCS platform module (not available): its config of the histories channel.
package standin.platform;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.channel.BIHistoryChannelConfig;
import com.tridium.cloudLink.history.BHistoryUpdateMode;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The histories channel's config of platformType NCS: a transport config per operation, how the
 * last sent times are kept (updateMode), and when a backfill is needed: more unsent records than
 * backfillRecordThreshold, or an unsent record older than backfillRecordAge.
 */
public class BNcsHistoryChannelConfig extends BNcsChannelConfig implements BIHistoryChannelConfig
{
  /** The operations of the histories channel. */
  static final String[] OPERATIONS = { ISendHistoriesHandler.getOperationId(), IGetLastTimestampsHandler.getOperationId(),
    IGetHistoriesHandler.getOperationId(), ISendBulkHistoriesHandler.getOperationId(), IStartFileUploadHandler.getOperationId(),
    IEndFileUploadHandler.getOperationId() };

  public static final Property updateMode = newProperty(0, BHistoryUpdateMode.PubSub, null);
  public static final Property backfillRecordThreshold = newProperty(0, 1000, null);
  public static final Property backfillRecordAge = newProperty(0, BRelTime.makeDays(7), null);
  public static final Property backfillReconnectMinTime = newProperty(0, BRelTime.makeHours(1), null);
  public static final Property backfillStatus = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property onboarding = newProperty(0, false, null);
  public static final Property lastTimestampIdLimit = newProperty(0, 100, null);

  public BNcsHistoryChannelConfig() { }

  public BNcsHistoryChannelConfig(String transportType, String authenticatorId)
  {
    super(transportType, authenticatorId, OPERATIONS);
  }

  /** The system id of the authenticator that sends the records. */
  @Override
  public String getSystemId()
  {
    BAbstractClientAuthenticator a = getAuthenticator(ISendHistoriesHandler.getOperationId());
    return a == null ? "" : a.getSystemId();
  }

  @Override public BHistoryUpdateMode getUpdateMode() { return (BHistoryUpdateMode) get(updateMode); }
  @Override public int getBackfillRecordThreshold() { return getInt(backfillRecordThreshold); }
  public void setBackfillRecordThreshold(int v) { setInt(backfillRecordThreshold, v, null); }
  @Override public BAbsTime getBackfillRecordAgeDate() { return BAbsTime.now().subtract((BRelTime) get(backfillRecordAge)); }
  @Override public BRelTime getBackfillReconnectMinTime() { return (BRelTime) get(backfillReconnectMinTime); }
  @Override public String getBackfillStatus() { return getString(backfillStatus); }
  @Override public void setBackfillStatus(String status) { setString(backfillStatus, status, null); }
  @Override public boolean getOnboarding() { return getBoolean(onboarding); }
  @Override public void setOnboarding(boolean v) { setBoolean(onboarding, v, null); }
  @Override public int getLastTimestampIdLimit() { return getInt(lastTimestampIdLimit); }

  public static final Type TYPE = Sys.loadType(BNcsHistoryChannelConfig.class);
  @Override public Type getType() { return TYPE; }
}
