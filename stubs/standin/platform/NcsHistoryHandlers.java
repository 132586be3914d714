// Stand-in for the product's NCS platform module (not available): its handlers of histories and file uploads.
package standin.platform;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BIHistoryChannelConfig;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.file.IFileUploadStatus;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.cloudLink.history.HistoryRecordEncoder;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.msg.GetLastTimestampsResult;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.msg.SendHistoriesResult;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BSimple;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

/**
 * The handlers of the histories channel. A history record goes to the cloud as a JSON object
 * {"id": telemetry id, "historyId", "type": record type, "t": millis, "record": its properties in
 * their string forms}, and comes back in the same form. Records go in sendHistoryData messages, or
 * for a backfill as a file of one object a line, uploaded between startFileUpload and endFileUpload.
 */
final class NcsHistoryHandlers
{
  static boolean handles(Class<?> c)
  {
    return c == ISendHistoriesHandler.class || c == IGetLastTimestampsHandler.class || c == IGetHistoriesHandler.class
      || c == ISendBulkHistoriesHandler.class || c == IStartFileUploadHandler.class || c == IEndFileUploadHandler.class;
  }

  static Object make(Class<?> c, BChannelConfig config)
  {
    if (c == ISendHistoriesHandler.class) return new SendHistories(config);
    if (c == IGetLastTimestampsHandler.class) return new LastTimestamps(config);
    if (c == IGetHistoriesHandler.class) return new GetHistories(config);
    if (c == ISendBulkHistoriesHandler.class) return new BulkHistories();
    if (c == IStartFileUploadHandler.class) return new StartUpload(config);
    return new EndUpload(config);
  }

  static JSONObject item(HistoryItemWrapper w)
  {
    BHistoryRecord r = w.getHistoryItem().getRecord();
    return new JSONObject().put("id", w.getCloudId()).put("historyId", w.getHistoryItem().getHistoryId().encodeToString())
      .put("type", r.getType().toString()).put("t", r.getTimestamp().getMillis())
      .put("record", new JSONObject(HistoryRecordEncoder.getRecordValue(r)));
  }

  /** The record of an item the cloud gives back, of the type it was sent as. */
  static BHistoryRecord record(Object o) throws IOException
  {
    if (!(o instanceof JSONObject)) return null;
    JSONObject item = (JSONObject) o;
    BHistoryRecord r = (BHistoryRecord) Sys.getType(item.getString("type")).getInstance();
    JSONObject fields = item.getJSONObject("record");
    for (String name : (Iterable<String>) fields::keys)
      if (r.get(name) instanceof BSimple) r.set(name, (BSimple) ((BSimple) r.get(name)).decodeFromString(fields.getString(name)));
    return r;
  }

  /** Records sent in the message; the cloud answers how many it took. */
  private static SendHistoriesResult accepted(JSONObject answer)
  {
    if (!Boolean.TRUE.equals(answer.opt("success"))) throw new IllegalStateException("The cloud refused the records: " + answer);
    int n = answer.getInt("accepted");
    return () -> n;
  }

  /** sendHistoryData: the records added since the last message. */
  static final class SendHistories extends NcsMessageHandler<SendHistoriesResult> implements ISendHistoriesHandler
  {
    SendHistories(BChannelConfig config) { super(config, ISendHistoriesHandler.getOperationId()); }

    @Override
    public int add(HistoryItemWrapper w)
    {
      JSONObject o = item(w);
      items.put(o);
      size += o.toString().length() + 1;
      return size;
    }

    @Override public boolean hasData() { return items.length() > 0; }
    @Override protected Object data() { return items; }
    @Override protected SendHistoriesResult decode(JSONObject answer) { return accepted(answer); }

    /** Each message takes the records added since the last one. */
    @Override
    public IMessage toMessage(boolean isFinal)
    {
      IMessage m = super.toMessage(isFinal);
      items = new JSONArray();
      size = 0;
      return m;
    }

    private JSONArray items = new JSONArray();
    private int size;
  }

  /** getLastTimestamp: the time of the last record the cloud holds for each id asked. */
  static final class LastTimestamps extends NcsMessageHandler<GetLastTimestampsResult> implements IGetLastTimestampsHandler
  {
    LastTimestamps(BChannelConfig config) { super(config, IGetLastTimestampsHandler.getOperationId()); }

    @Override
    public int add(Collection<String> tagNames)
    {
      tagNames.forEach(ids::put);
      return ids.toString().length();
    }

    @Override protected Object data() { return ids; }

    @Override
    public IMessage toMessage(boolean isFinal)
    {
      IMessage m = super.toMessage(isFinal);
      ids = new JSONArray();
      return m;
    }

    @Override
    protected GetLastTimestampsResult decode(JSONObject answer)
    {
      Map<String, BAbsTime> times = new HashMap<>();
      JSONObject last = answer.getJSONObject("lastTimestamps");
      for (String id : (Iterable<String>) last::keys) times.put(id, BAbsTime.make(((Number) last.get(id)).longValue()));
      return () -> times;
    }

    private JSONArray ids = new JSONArray();
  }

  /** getHistoryData: the records of one id in a time range, in either order, up to a count. */
  static final class GetHistories extends NcsMessageHandler<GetHistoriesResult> implements IGetHistoriesHandler
  {
    GetHistories(BChannelConfig config) { super(config, IGetHistoriesHandler.getOperationId()); }

    @Override
    public int add(String id, BAbsTime startTime, BAbsTime endTime, boolean descending, int maxCount, boolean includePriorRecord, boolean includeNextRecord)
    {
      request = new JSONObject().put("id", id).put("start", startTime.getMillis()).put("end", endTime.getMillis())
        .put("descending", descending).put("limit", maxCount).put("prev", includePriorRecord).put("next", includeNextRecord);
      asked = id.startsWith("/") ? BHistoryId.make(id) : historyIdOf(id);
      return request.toString().length();
    }

    /** The history that the station's cloud id manager gives the telemetry id now, null for none. */
    private static BHistoryId historyIdOf(String telemetryId)
    {
      BCloudConnectionService ccs = (BCloudConnectionService) Sys.findService(BCloudConnectionService.TYPE).orElse(null);
      BVector devices = ccs == null ? new BVector() : ccs.getCloudIdManager().getHistoryIds();
      for (BVector device : devices.getChildren(BVector.class))
        for (Property history : device.getDynamicPropertiesArray())
          if (device.get(history).toString().equals(telemetryId))
            return BHistoryId.make(SlotPath.unescape(device.getName()), SlotPath.unescape(history.getName()));
      return null;
    }

    @Override protected Object data() { return request; }

    /**
     * {"historyId", "records": [...], "total": count before the limit, "prev", "next"}, keyed by the history asked for
     * (a renamed history keeps its telemetry id, while the cloud's records carry the id they were sent under), then by
     * the channel's system id.
     */
    @Override
    protected GetHistoriesResult decode(JSONObject answer)
    {
      Map<BHistoryId, GetHistoriesResult.RecordsWithContext> histories = new HashMap<>();
      try
      {
        if (answer.opt("historyId") instanceof String)
        {
          List<BHistoryRecord> records = new ArrayList<>();
          JSONArray a = answer.getJSONArray("records");
          for (int i = 0; i < a.length(); i++) records.add(record(a.getJSONObject(i)));
          BFacets cx = BFacets.make(HistoryCursor.makeBoundaryRecordFacets(record(answer.opt("prev")), record(answer.opt("next"))),
            GetHistoriesResult.HISTORY_QUERY_RESULT_COUNT_FACET_KEY, BInteger.make(answer.getInt("total")));
          histories.put(asked != null ? asked : BHistoryId.make(answer.getString("historyId")), new GetHistoriesResult.RecordsWithContext(records, cx));
        }
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Bad records from the cloud: " + answer, e);
      }
      Map<String, Map<BHistoryId, GetHistoriesResult.RecordsWithContext>> bySystem = new HashMap<>();
      bySystem.put(((BIHistoryChannelConfig) config).getSystemId(), histories);
      return new GetHistoriesResult()
      {
        // the cloud answers in one page, without links
        public HistoriesResultPage page() { return null; }
        public HistoriesResultLinks links() { return null; }
        public Map<String, Map<BHistoryId, RecordsWithContext>> getHistoriesMap() { return bySystem; }
      };
    }

    private JSONObject request = new JSONObject();
    private BHistoryId asked;
  }

  /**
   * sendHistoryBulkData: the records added since the last message, as a file uploaded by the
   * channel's file uploader; its future completes when the channel reports the upload done.
   */
  static final class BulkHistories implements ISendBulkHistoriesHandler
  {
    @Override
    public int add(HistoryItemWrapper w)
    {
      file.append(item(w)).append('\n');
      ++count;
      return file.length();
    }

    @Override public boolean hasData() { return count > 0; }

    /** The file of the records added since the last one, or null when there are none. */
    @Override
    public IMessage toMessage(boolean isFinal)
    {
      if (count == 0) return null;
      byte[] bytes = file.toString().getBytes(StandardCharsets.UTF_8);
      Map<String, String> metadata = new HashMap<>();
      metadata.put("operation", ISendBulkHistoriesHandler.getOperationId());
      metadata.put("records", String.valueOf(count));
      metadata.put("final", String.valueOf(isFinal));
      file.setLength(0);
      count = 0;
      return new FileUploadRequest("histories-" + UUID.randomUUID() + ".jsonl", out ->
      {
        try { out.write(bytes); }
        catch (IOException e) { throw new IllegalStateException(e); }
      }, metadata);
    }

    @Override
    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<SendHistoriesResult> channelFuture, IMessage message)
    {
      int records = message == null ? 0 : Integer.parseInt(message.getMetadata().get("records").toString());
      CompletableFuture<IMessageResponse> uploaded = new CompletableFuture<>();
      uploaded.whenComplete((r, e) ->
      {
        if (e != null) channelFuture.completeExceptionally(e);
        else channelFuture.complete(() -> records);
      });
      if (message == null) uploaded.complete(null);
      return uploaded;
    }

    private final StringBuilder file = new StringBuilder();
    private int count;
  }

  /** startFileUpload: the cloud answers the url to upload the file to. */
  static final class StartUpload extends NcsMessageHandler<IFileUploadInfo> implements IStartFileUploadHandler
  {
    StartUpload(BChannelConfig config) { super(config, IStartFileUploadHandler.getOperationId()); }

    @Override
    public int add(FileUploadRequest request)
    {
      upload = new JSONObject().put("fileName", request.getFileName()).put("metadata", json(request.getMetadata()));
      return upload.toString().length();
    }

    @Override protected Object data() { return upload; }

    @Override
    protected IFileUploadInfo decode(JSONObject answer)
    {
      String url = answer.getString("url"), id = answer.getString("correlationId");
      return new IFileUploadInfo()
      {
        public String getUrl() { return url; }
        public String getCorrelationId() { return id; }
      };
    }

    private JSONObject upload = new JSONObject();
  }

  /** endFileUpload: tells the cloud the upload is done, or failed, so it takes the file or drops it. */
  static final class EndUpload extends NcsMessageHandler<Void> implements IEndFileUploadHandler
  {
    EndUpload(BChannelConfig config) { super(config, IEndFileUploadHandler.getOperationId()); }

    @Override
    public int add(IFileUploadStatus status)
    {
      end = new JSONObject().put("correlationId", status.getInfo().getCorrelationId())
        .put("error", status.getError() == null ? JSONObject.NULL : String.valueOf(status.getError()));
      return end.toString().length();
    }

    @Override protected Object data() { return end; }

    @Override
    protected Void decode(JSONObject answer)
    {
      accepted(answer);
      return null;
    }

    private JSONObject end = new JSONObject();
  }

  private NcsHistoryHandlers() {}
}
