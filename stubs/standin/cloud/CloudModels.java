// Stand-in for the cloud that cloudLink connects to (the NCS cloud service, not available): the models and backups it keeps.
package standin.cloud;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The models and backups the cloud has received. A model is opened (sendOpenModel answers its
 * modelId), takes entities (sendModel) and is closed (sendCloseModel); the cloud
 * then ingests it, which takes the ingest time (none by default). getModelIngestionStatus answers
 * the state of the station's last model: pending while it is open or being ingested, then failure
 * when an entity has no id (cloudId, or historyId for a history) or an id comes twice, else success.
 * A backup is a file uploaded with the metadata operation "backup"; it is kept with its metadata.
 */
public final class CloudModels
{
  /** A file the cloud keeps, with the metadata it was uploaded with. */
  public static final class Backup
  {
    Backup(JSONObject metadata, byte[] file)
    {
      this.metadata = metadata;
      this.file = file;
    }

    public final JSONObject metadata;
    public final byte[] file;
  }

  /** The entities of the station's last model, in the order they came. */
  public synchronized List<JSONObject> getEntities(String station)
  {
    Model m = last.get(station);
    return m == null ? new ArrayList<>() : new ArrayList<>(m.entities);
  }

  public synchronized List<Backup> getBackups() { return new ArrayList<>(backups); }

  /** How long the ingestion of a closed model takes. */
  public void setIngestTime(long millis) { ingestTime = millis; }

  /** Answers each model operation only after this delay, as a slow cloud would. */
  public void setDelay(long millis) { delay = millis; }

  /** The answer to a model operation, or null for another operation. */
  JSONObject answer(String operation, String body)
  {
    switch (operation)
    {
      case "sendOpenModel": case "sendModel": case "sendCloseModel": case "getModelIngestionStatus":
        break;
      default:
        return null;
    }
    try
    {
      Thread.sleep(delay);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    synchronized (this)
    {
      JSONObject request = new JSONObject(body), data = request.getJSONObject("data");
      String station = request.getString("station");
      if (operation.equals("getModelIngestionStatus")) return status(last.get(station));
      Model m = operation.equals("sendOpenModel") ? new Model() : models.get(data.getString("modelId"));
      if (m == null || m.closed >= 0) throw new IllegalArgumentException("No open model " + data.opt("modelId"));
      if (operation.equals("sendOpenModel"))
      {
        models.put(m.id, m);
        last.put(station, m);
      }
      else if (operation.equals("sendCloseModel")) m.closed = System.currentTimeMillis();
      else
      {
        JSONArray entities = data.getJSONArray("entities");
        for (int i = 0; i < entities.length(); i++) m.entities.add(entities.getJSONObject(i));
      }
      return new JSONObject().put("success", true).put("modelId", m.id).put("entities", m.entities.size());
    }
  }

  private JSONObject status(Model m)
  {
    JSONObject answer = new JSONObject().put("success", true);
    if (m == null) return answer.put("state", "none").put("status", "No model");
    if (m.closed < 0 || System.currentTimeMillis() < m.closed + ingestTime)
      return answer.put("state", "pending").put("status", "Ingesting " + m.entities.size() + " entities");
    Set<String> ids = new HashSet<>();
    for (JSONObject e : m.entities)
    {
      String id = e.optString("cloudId", e.optString("historyId", ""));
      if (id.isEmpty()) return answer.put("state", "failure").put("status", "An entity has no id: " + e);
      if (!ids.add(id)) return answer.put("state", "failure").put("status", "Id " + id + " comes twice");
    }
    return answer.put("state", "success").put("status", ids.size() + " entities ingested");
  }

  /** Keeps a file uploaded as a backup; the number of bytes taken. */
  synchronized int addBackup(JSONObject metadata, byte[] file)
  {
    backups.add(new Backup(metadata, file));
    return file.length;
  }

  /** Runs a typed command (ingest <seconds>, delay <ms>); false when it is none of these. */
  boolean command(String[] w, PrintStream out)
  {
    if (w.length != 2 || !w[1].matches("\\d+") || !w[0].equals("ingest") && !w[0].equals("delay")) return false;
    if (w[0].equals("ingest")) setIngestTime(Long.parseLong(w[1]) * 1000);
    else setDelay(Long.parseLong(w[1]));
    out.println(w[0].equals("ingest") ? "models are ingested in " + w[1] + " s" : "model operations answered after " + w[1] + " ms");
    return true;
  }

  private static final class Model
  {
    final String id = UUID.randomUUID().toString();
    final List<JSONObject> entities = new ArrayList<>();
    long closed = -1;
  }

  private final Map<String, Model> models = new HashMap<>();
  private final Map<String, Model> last = new HashMap<>();
  private final List<Backup> backups = new ArrayList<>();
  private volatile long ingestTime;
  private volatile long delay;
}
