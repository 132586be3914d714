// Stand-in for the product's NCS platform module (not available): its handlers of alarms.
package standin.platform;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.ISendAlarmHandler;
import com.tridium.cloudLink.msg.ISendBatchAlarmHandler;
import com.tridium.cloudLink.util.AlarmUtil;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BFacets;

/**
 * sendAlarm: each alarm a JSON object in the "data" array, {"uuid", "sourceId" (the cloud id of its
 * point, else its source ords), "source", "alarmClass", "sourceState", "ackState", "ackRequired",
 * "timestamp", "lastUpdate", "user", "alarmData"}. A batch takes alarms until the next would pass
 * the operation's maxMessageSize. The cloud answers {"success": true|false, "accepted": count}.
 */
abstract class NcsAlarmHandlers extends NcsMessageHandler<Boolean>
{
  NcsAlarmHandlers(BChannelConfig config)
  {
    super(config, ISendAlarmHandler.getOperationId());
  }

  /** The alarm's JSON. */
  static JSONObject encode(BAlarmRecord alarm)
  {
    JSONObject data = new JSONObject();
    BFacets facets = alarm.getAlarmData();
    for (String key : facets.list()) data.put(key, json(facets.get(key)));
    return new JSONObject().put("uuid", json(alarm.getUuid())).put("sourceId", AlarmUtil.getSourceId(alarm))
      .put("source", json(alarm.getSource())).put("alarmClass", alarm.getAlarmClass()).put("sourceState", json(alarm.getSourceState()))
      .put("ackState", json(alarm.getAckState())).put("ackRequired", alarm.getAckRequired()).put("timestamp", json(alarm.getTimestamp()))
      .put("lastUpdate", json(alarm.getLastUpdate())).put("user", alarm.getUser()).put("alarmData", data);
  }

  @Override
  protected Object data() { return alarms; }

  /** True when the cloud took every alarm sent. */
  @Override
  protected Boolean decode(JSONObject answer)
  {
    return Boolean.TRUE.equals(answer.opt("success")) && (answer.opt("accepted") == null || answer.getInt("accepted") == alarms.length());
  }

  protected final JSONArray alarms = new JSONArray();

  /** One alarm a message. */
  static final class Single extends NcsAlarmHandlers implements ISendAlarmHandler
  {
    Single(BChannelConfig config) { super(config); }

    @Override
    public boolean add(BAlarmRecord alarm)
    {
      alarms.put(encode(alarm));
      return true;
    }
  }

  /** Alarms up to the operation's maxMessageSize; an alarm past it is not added (0). */
  static final class Batch extends NcsAlarmHandlers implements ISendBatchAlarmHandler
  {
    Batch(BChannelConfig config) { super(config); }

    @Override
    public int add(BAlarmRecord alarm)
    {
      JSONObject o = encode(alarm);
      int added = o.toString().length() + 1;
      if (alarms.length() > 0 && size + added > config.getMaxMessageSize(operationId)) return 0;
      alarms.put(o);
      size += added;
      return added;
    }

    @Override
    public boolean hasData() { return alarms.length() > 0; }

    private int size;
  }
}
