// Stand-in for the product's NCS platform module (not available): its handlers of the model channel.
package standin.platform;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.model.BModelIngestState;
import com.tridium.cloudLink.msg.IGetModelIngestionStatusHandler;
import com.tridium.cloudLink.msg.IModelIngestStatusResult;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.ISendModelOpenHandler;
import com.tridium.cloudLink.msg.ISendModelResult;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.util.HashMap;
import java.util.Map;
import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.tag.Tag;

/**
 * The handlers of the model channel. A model export opens a model at the cloud (sendOpenModel,
 * answered with its modelId), sends its entities in sendModel messages, each {"modelId", "entities"},
 * and closes it (sendCloseModel); getModelIngestionStatus asks how the cloud's ingestion of the
 * station's last model goes. An entity is a component {"cloudId", "name", "type", "slotPath",
 * "parentId", "tags"}, a history (the history database's config of it) {"historyId", "telemetryId",
 * "recordType", "source"}, or a JSON object of the model discovery file, sent as it is.
 */
final class NcsModelHandlers
{
  static boolean handles(Class<?> c)
  {
    return c == ISendModelOpenHandler.class || c == ISendModelEntitiesHandler.class
      || c == ISendModelCloseHandler.class || c == IGetModelIngestionStatusHandler.class;
  }

  static Object make(Class<?> c, BChannelConfig config)
  {
    if (c == ISendModelOpenHandler.class) return new Open(config);
    if (c == ISendModelCloseHandler.class) return new Close(config);
    if (c == IGetModelIngestionStatusHandler.class) return new IngestionStatus(config);
    return new Entities(config);
  }

  /** The JSON form of an entity the export policy gives. */
  static JSONObject entity(Object o)
  {
    if (o instanceof JSONObject) return (JSONObject) o;
    if (o instanceof BHistoryConfig && ((BHistoryConfig) o).getParent() == null)
    {
      BHistoryConfig h = (BHistoryConfig) o;
      BCloudConnectionService ccs = (BCloudConnectionService) Sys.findService(BCloudConnectionService.TYPE).orElse(null);
      return new JSONObject().put("historyId", h.getId().encodeToString())
        .put("telemetryId", ccs == null ? null : ccs.getCloudIdManager().getTelemetryId(h.getId()).orElse(null))
        .put("recordType", String.valueOf(h.getRecordType())).put("source", h.getSource().encodeToString());
    }
    BComponent c = (BComponent) o;
    JSONObject tags = new JSONObject();
    for (Tag t : c.tags().getAll()) tags.put(t.getId().getQName(), NcsMessageHandler.json(t.getValue()));
    BComplex parent = c.getParent();
    return new JSONObject().put("cloudId", TagUtil.getCloudIdString(c).orElse(null)).put("name", c.getName())
      .put("type", c.getType().toString()).put("slotPath", c.getSlotPath().toString())
      .put("parentId", parent == null ? null : TagUtil.getCloudIdString(parent).orElse(null)).put("tags", tags);
  }

  /** The map of a model operation's answer: {"modelId", "entities": how many the cloud holds}. */
  private static Map<String, Object> answered(JSONObject answer)
  {
    if (!Boolean.TRUE.equals(answer.opt("success"))) throw new IllegalStateException("The cloud refused the model: " + answer);
    Map<String, Object> result = new HashMap<>();
    result.put("modelId", answer.getString("modelId"));
    result.put("entities", answer.getInt("entities"));
    return result;
  }

  /** A handler given the properties of the model export (modelId once the model is open). */
  private abstract static class ModelHandler<T> extends NcsMessageHandler<T>
  {
    ModelHandler(BChannelConfig config, String operationId) { super(config, operationId); }

    public void setProperties(Map<String, Object> properties) { this.properties = properties; }

    protected JSONObject model()
    {
      Object policy = properties.get("policy");
      return new JSONObject().put("modelId", properties.get("modelId"))
        .put("policy", policy instanceof BComponent ? ((BComponent) policy).getSlotPath().toString() : null);
    }

    protected Map<String, Object> properties = new HashMap<>();
  }

  /** sendOpenModel: the cloud opens a model and answers its modelId. */
  static final class Open extends ModelHandler<Map<String, Object>> implements ISendModelOpenHandler
  {
    Open(BChannelConfig config) { super(config, ISendModelOpenHandler.getOperationId()); }

    @Override protected Object data() { return model().put("stationName", properties.get("stationName")); }
    @Override protected Map<String, Object> decode(JSONObject answer) { return answered(answer); }
  }

  /** sendModel: the entities added since the last message. */
  static final class Entities extends ModelHandler<ISendModelResult> implements ISendModelEntitiesHandler
  {
    Entities(BChannelConfig config) { super(config, ISendModelEntitiesHandler.getOperationId()); }

    @Override
    public int add(Object entity)
    {
      JSONObject o = entity(entity);
      entities.put(o);
      size += o.toString().length() + 1;
      return size;
    }

    @Override public boolean hasData() { return entities.length() > 0; }
    @Override protected Object data() { return model().put("entities", entities); }

    @Override
    protected ISendModelResult decode(JSONObject answer)
    {
      answered(answer);
      return new ISendModelResult() { };
    }

    /** Each message takes the entities added since the last one. */
    @Override
    public IMessage toMessage(boolean isFinal)
    {
      IMessage m = super.toMessage(isFinal);
      entities = new JSONArray();
      size = 0;
      return m;
    }

    private JSONArray entities = new JSONArray();
    private int size;
  }

  /** sendCloseModel: the model is complete; the cloud starts ingesting it. */
  static final class Close extends ModelHandler<Map<String, Object>> implements ISendModelCloseHandler
  {
    Close(BChannelConfig config) { super(config, ISendModelCloseHandler.getOperationId()); }

    @Override protected Object data() { return model(); }
    @Override protected Map<String, Object> decode(JSONObject answer) { return answered(answer); }
  }

  /** getModelIngestionStatus: the state of the station's last model, and why. */
  static final class IngestionStatus extends NcsMessageHandler<IModelIngestStatusResult> implements IGetModelIngestionStatusHandler
  {
    IngestionStatus(BChannelConfig config) { super(config, IGetModelIngestionStatusHandler.getOperationId()); }

    @Override
    public int add(String modelId)
    {
      modelIds.put(modelId);
      return modelIds.toString().length();
    }

    @Override protected Object data() { return new JSONObject().put("modelIds", modelIds); }

    @Override
    protected IModelIngestStatusResult decode(JSONObject answer)
    {
      BModelIngestState state = BModelIngestState.make(answer.getString("state"));
      String status = answer.optString("status", "");
      return new IModelIngestStatusResult()
      {
        public BModelIngestState getState() { return state; }
        public String getStatus() { return status; }
      };
    }

    private final JSONArray modelIds = new JSONArray();
  }

  private NcsModelHandlers() {}
}
