// Stand-in for the cloud that cloudLink connects to (the NCS cloud service, not available): the records it keeps per telemetry id.
package standin.cloud;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The history records the cloud has received, kept per telemetry id in time order, each as it came:
 * {"id", "historyId", "type", "t": millis, "record"}. It takes them from sendHistoryData and from the
 * files of a backfill (startFileUpload gives an upload url, which takes the file's parts and then the
 * list of their ids, and endFileUpload hands the file in), and answers getLastTimestamp and
 * getHistoryData from them.
 */
public final class CloudHistories
{
  CloudHistories(CloudStandIn cloud) { this.cloud = cloud; }

  /** The records held for the telemetry id, oldest first. */
  public synchronized List<JSONObject> getRecords(String id)
  {
    return new ArrayList<>(records.getOrDefault(id, Collections.emptyList()));
  }

  /** The answer to the operation, the last segment of the path, or null for one it does not know. */
  synchronized JSONObject answer(String operation, String query, byte[] body)
  {
    switch (operation)
    {
      case "sendHistoryData":
        return accepted(add(data(body, JSONArray.class)));
      case "getLastTimestamp":
      {
        JSONObject last = new JSONObject();
        JSONArray ids = data(body, JSONArray.class);
        for (int i = 0; i < ids.length(); i++)
        {
          List<JSONObject> held = records.get(ids.getString(i));
          if (held != null) last.put(ids.getString(i), time(held.get(held.size() - 1)));
        }
        return new JSONObject().put("success", true).put("lastTimestamps", last);
      }
      case "getHistoryData":
        return query(data(body, JSONObject.class));
      case "startFileUpload":
      {
        String id = UUID.randomUUID().toString();
        uploads.put(id, new HashMap<>());
        metadata.put(id, data(body, JSONObject.class).opt("metadata"));
        return new JSONObject().put("url", "https://localhost:" + cloud.getPort() + "/upload/" + id).put("correlationId", id);
      }
      case "endFileUpload":
      {
        JSONObject end = data(body, JSONObject.class);
        Map<String, byte[]> upload = uploads.remove(end.getString("correlationId"));
        if (upload == null) throw new IllegalArgumentException("No upload " + end.getString("correlationId"));
        if (end.opt("error") != JSONObject.NULL) return accepted(0);
        if (!upload.containsKey(FILE)) throw new IllegalArgumentException("The parts of the upload were not committed");
        Object meta = metadata.remove(end.getString("correlationId"));
        if (meta instanceof JSONObject && "backup".equals(((JSONObject) meta).opt("operation")))
          return accepted(cloud.getModels().addBackup((JSONObject) meta, upload.get(FILE)));
        JSONArray items = new JSONArray();
        for (String line : new String(upload.get(FILE), StandardCharsets.UTF_8).split("\n"))
          if (!line.isBlank()) items.put(new JSONObject(line));
        return accepted(add(items));
      }
      default:
        return uploads.containsKey(operation) ? part(uploads.get(operation), query, body) : null;
    }
  }

  /** A part of an upload (blockId=id), or the ids of its parts in their order (comp=blocklist), which joins them. */
  private static JSONObject part(Map<String, byte[]> upload, String query, byte[] body)
  {
    String q = query == null ? "" : query;
    if (q.startsWith("blockId=")) upload.put(URLDecoder.decode(q.substring(8).split("&")[0], StandardCharsets.UTF_8), body);
    else if (q.startsWith("comp=blocklist"))
    {
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      JSONArray ids = new JSONArray(new com.tridium.json.JSONTokener(new String(body, StandardCharsets.UTF_8)));
      for (int i = 0; i < ids.length(); i++)
      {
        byte[] part = upload.get(ids.getString(i));
        if (part == null) throw new IllegalArgumentException("No part " + ids.getString(i));
        file.writeBytes(part);
      }
      upload.put(FILE, file.toByteArray());
    }
    else throw new IllegalArgumentException("Neither a part nor a block list: " + query);
    return new JSONObject().put("success", true);
  }

  /** The records of {"id", "start", "end", "descending", "limit", "prev", "next"}: those in the range, in its order, up to limit. */
  private JSONObject query(JSONObject q)
  {
    List<JSONObject> all = new ArrayList<>(records.getOrDefault(q.getString("id"), Collections.emptyList()));
    JSONObject answer = new JSONObject().put("success", true);
    if (all.isEmpty()) return answer.put("records", new JSONArray()).put("total", 0);
    answer.put("historyId", all.get(all.size() - 1).getString("historyId"));
    if (Boolean.TRUE.equals(q.opt("descending"))) Collections.reverse(all);
    long start = ((Number) q.get("start")).longValue(), end = ((Number) q.get("end")).longValue();
    int first = -1, last = -1, total = 0;
    for (int i = 0; i < all.size(); i++)
    {
      long t = time(all.get(i));
      if (t < start || t > end) continue;
      if (total++ == 0) first = i;
      if (total <= q.getInt("limit")) last = i;
    }
    JSONArray out = new JSONArray();
    for (int i = first; first >= 0 && i <= last; i++) out.put(all.get(i));
    if (Boolean.TRUE.equals(q.opt("prev")) && first > 0) answer.put("prev", all.get(first - 1));
    if (Boolean.TRUE.equals(q.opt("next")) && last >= 0 && last + 1 < all.size()) answer.put("next", all.get(last + 1));
    return answer.put("records", out).put("total", total);
  }

  private int add(JSONArray items)
  {
    for (int i = 0; i < items.length(); i++)
    {
      JSONObject item = items.getJSONObject(i);
      List<JSONObject> held = records.computeIfAbsent(item.getString("id"), k -> new ArrayList<>());
      int at = held.size();
      while (at > 0 && time(held.get(at - 1)) > time(item)) --at;
      held.add(at, item);
    }
    return items.length();
  }

  private static long time(JSONObject item) { return ((Number) item.get("t")).longValue(); }

  private static JSONObject accepted(int n) { return new JSONObject().put("success", true).put("accepted", n); }

  private static <T> T data(byte[] body, Class<T> c)
  {
    return c.cast(new JSONObject(new String(body, StandardCharsets.UTF_8)).get("data"));
  }

  private static final String FILE = "";

  private final CloudStandIn cloud;
  private final Map<String, List<JSONObject>> records = new HashMap<>();
  private final Map<String, Map<String, byte[]>> uploads = new HashMap<>();
  private final Map<String, Object> metadata = new HashMap<>();
}
