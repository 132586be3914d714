// Stand-in for the product's NCS platform module (not available): its handler of point values.
package standin.platform;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.points.CovRecord;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.util.Optional;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIObject;

/**
 * sendPoints: the points and COV records added since the last message, each as {"id": cloud id,
 * "value", "status", "timestamp"} in the "data" array; a point goes with its out and the time it is
 * added, a COV record with its value and time. An object without a cloud id or a status value is not
 * added. The cloud answers {"success": true|false, "accepted": count}. Each add gives the size of
 * the data so far, in characters.
 */
final class NcsPointsHandler extends NcsMessageHandler<Boolean> implements ISendPointValuesHandler
{
  NcsPointsHandler(BChannelConfig config)
  {
    super(config, ISendPointValuesHandler.getOperationId());
  }

  @Override
  public int add(BIObject obj)
  {
    Optional<String> id = TagUtil.getCloudIdString(obj);
    if (!id.isPresent() || !(obj instanceof BIStatusValue)) return size;
    return add(id.get(), ((BIStatusValue) obj).getStatusValue(), BAbsTime.now());
  }

  @Override
  public int add(CovRecord record)
  {
    return add(record.getId(), record.getStatusValue(), record.getTimeStamp());
  }

  private int add(String id, BStatusValue value, BAbsTime timestamp)
  {
    JSONObject point = new JSONObject().put("id", id).put("value", json(value.getValueValue()))
      .put("status", value.getStatus().encodeToString()).put("timestamp", timestamp.encodeToString());
    points.put(point);
    size += point.toString().length() + 1;
    return size;
  }

  @Override
  public boolean hasData() { return points.length() > 0; }

  @Override
  protected Object data() { return points; }

  /** Each message takes the points added since the last one. */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    IMessage m = super.toMessage(isFinal);
    points = new JSONArray();
    size = 0;
    return m;
  }

  /** True when the cloud took the points. */
  @Override
  protected Boolean decode(JSONObject answer)
  {
    return Boolean.TRUE.equals(answer.opt("success"));
  }

  private JSONArray points = new JSONArray();
  private int size;
}
