// Stand-in for the product's NCS platform module (not available): its handler of events.
package standin.platform;

import com.tridium.cloudLink.alarm.AlarmCountEvent;
import com.tridium.cloudLink.alarm.SingleAlarmCounts;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import javax.baja.event.BEvent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;

/**
 * Sends the events added to it, one JSON object each in the "data" array; the cloud answers
 * {"success": true|false, "accepted": count}. Each add gives the size of the data so far, in characters.
 */
final class NcsEventHandler extends NcsMessageHandler<Boolean> implements ISendEventHandler
{
  NcsEventHandler(BChannelConfig config)
  {
    super(config, ISendEventHandler.getOperationId());
  }

  @Override
  public int add(BEvent event)
  {
    JSONObject data = new JSONObject();
    BFacets facets = event.getEventData();
    for (String key : facets.list()) data.put(key, json(facets.get(key)));
    return add(new JSONObject().put("kind", "event").put("timestamp", json(event.getTimestamp()))
      .put("source", event.getSource().toString()).put("eventType", event.getEventType()).put("data", data));
  }

  @Override
  public int add(BComponentEvent event)
  {
    JSONObject o = new JSONObject().put("kind", "componentEvent").put("id", event.getId())
      .put("source", event.getSourceComponent().getSlotPath().toString()).put("slot", event.getSlot().getName());
    if (event.getSlot() instanceof Property) o.put("value", json(event.getSourceComponent().get((Property) event.getSlot())));
    return add(o);
  }

  @Override
  public int add(CommandEvent event)
  {
    return add(new JSONObject().put("kind", "commandEvent").put("correlationId", event.getCorrelationId())
      .put("commandName", event.getCommandName()).put("eventCode", event.getEventCode()));
  }

  @Override
  public int add(AlarmCountEvent event)
  {
    JSONArray sources = new JSONArray();
    for (SingleAlarmCounts s : event.getSources()) sources.put(new JSONObject().put("sourceId", s.getSourceId()).put("counts", json(s.getCounts())));
    return add(new JSONObject().put("kind", "alarmCounts").put("sources", sources));
  }

  private int add(JSONObject event)
  {
    events.put(event);
    size += event.toString().length() + 1;
    return size;
  }

  @Override
  protected Object data() { return events; }

  /** True when the cloud took every event sent. */
  @Override
  protected Boolean decode(JSONObject answer)
  {
    return Boolean.TRUE.equals(answer.opt("success")) && (answer.opt("accepted") == null || answer.getInt("accepted") == events.length());
  }

  private final JSONArray events = new JSONArray();
  private int size;
}
