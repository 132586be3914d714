// Stand-in for the Niagara framework's javax.baja.history.db.BHistoryDatabase: holds only what cloudLink calls.
package javax.baja.history.db;

import com.tridium.collection.BListTable;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.baja.category.BCategoryMask;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * The station's histories, kept in a folder of the station: for each history its config
 * (device/name.bog) and its records (device/name.hdb, each record's type then its data), read back
 * when the database is opened. Records are held in time order; past its capacity the oldest go.
 */
public class BHistoryDatabase extends BComponent
{
  public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);
  @Override public Type getType() { return TYPE; }

  /** Opens the histories kept in the folder. */
  public BHistoryDatabase(File folder)
  {
    this.folder = folder;
    File[] devices = folder.listFiles(File::isDirectory);
    for (File device : devices == null ? new File[0] : devices)
      for (File bog : device.listFiles((d, n) -> n.endsWith(".bog")))
        try { load(bog); }
        catch (Exception e) { throw new HistoryException("Cannot read history " + bog, e); }
  }

  public HistoryDatabaseConnection getDbConnection(Context cx) { return connection; }

  public BIHistory[] getHistories()
  {
    synchronized (histories) { return histories.values().toArray(new BIHistory[0]); }
  }

  private void load(File bog) throws Exception
  {
    BHistoryConfig config;
    try (ValueDocDecoder decoder = new ValueDocDecoder(bog)) { config = (BHistoryConfig) decoder.decodeDocument(); }
    History h = new History(config);
    File data = file(config.getId(), ".hdb");
    if (data.exists())
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(data))))
      {
        while (true)
        {
          String type;
          try { type = in.readUTF(); }
          catch (EOFException end) { break; }
          h.insert(((BHistoryRecord) Sys.getType(type).getInstance()).read(in));
        }
      }
    histories.put(config.getId(), h);
  }

  private File file(BHistoryId id, String ext)
  {
    return new File(new File(folder, SlotPath.escape(id.getDeviceName())), SlotPath.escape(id.getHistoryName()) + ext);
  }

  private void saveConfig(BHistoryConfig config)
  {
    File bog = file(config.getId(), ".bog");
    bog.getParentFile().mkdirs();
    try (ValueDocEncoder encoder = new ValueDocEncoder(new FileOutputStream(bog))) { encoder.encodeDocument(config); }
    catch (IOException e) { throw new HistoryException("Cannot write " + bog, e); }
  }

  private static BHistoryId full(BHistoryId id)
  {
    return id.fromShorthand(Sys.getStation() == null ? "station" : Sys.getStation().getStationName());
  }

  /** The records of the history older than it holds, from the first archive history provider that has them. */
  private static List<BHistoryRecord> archived(BHistoryConfig config, BAbsTime start, BAbsTime end, boolean descending)
  {
    List<BHistoryRecord> out = new ArrayList<>();
    BHistoryService service = (BHistoryService) Sys.findService(BHistoryService.TYPE).orElse(null);
    if (service == null || start.getMillis() > end.getMillis()) return out;
    for (BArchiveHistoryProvider provider : service.getArchiveHistoryProviders().getChildren(BArchiveHistoryProvider.class))
    {
      if (!provider.isLikelyToContainArchivedHistory(config, null)) continue;
      Cursor<BHistoryRecord> c = provider.timeQuery(config, start, end, descending, null).orElse(null);
      if (c == null) continue;
      c.forEach(out::add);
      break;
    }
    return out;
  }

  /** A history of the database: its config and its records in time order. */
  private final class History implements BIHistory
  {
    History(BHistoryConfig config) { this.config = config; }

    void insert(BHistoryRecord r)
    {
      int i = records.size();
      while (i > 0 && records.get(i - 1).getTimestamp().getMillis() > r.getTimestamp().getMillis()) --i;
      records.add(i, r);
    }

    /** The records from start to end, both included, null for open; oldest first. */
    List<BHistoryRecord> range(BAbsTime start, BAbsTime end)
    {
      List<BHistoryRecord> out = new ArrayList<>();
      for (BHistoryRecord r : records)
      {
        long t = r.getTimestamp().getMillis();
        if ((start == null || t >= start.getMillis()) && (end == null || t <= end.getMillis())) out.add(r);
      }
      return out;
    }

    @Override public BHistoryId getId() { return config.getId(); }
    @Override public BHistoryConfig getConfig() { return config; }
    @Override public BTypeSpec getRecordType() { return config.getRecordType(); }
    @Override public BOrd getOrdInSession() { return BOrd.make("history:" + getId().encodeToString()); }
    @Override public void setCategoryMask(BCategoryMask mask) { categoryMask = mask; }
    @Override public void close() { }
    @Override public Type getType() { return BIHistory.TYPE; }
    @Override public String toString() { return getId().encodeToString(); }

    final BHistoryConfig config;
    final List<BHistoryRecord> records = new ArrayList<>();
    BCategoryMask categoryMask = BCategoryMask.NULL;
  }

  private final HistoryDatabaseConnection connection = new HistoryDatabaseConnection()
  {
    @Override
    public BIHistory getHistory(BHistoryId id)
    {
      synchronized (histories) { return histories.get(full(id)); }
    }

    @Override public boolean exists(BHistoryId id) { return getHistory(id) != null; }

    @Override
    public BIHistory createHistory(BHistoryConfig config)
    {
      synchronized (histories)
      {
        BHistoryConfig c = (BHistoryConfig) config.newCopy();
        c.setId(full(c.getId()));
        if (c.getId().isNull() || histories.containsKey(c.getId())) throw new HistoryException("Cannot make history " + c.getId());
        saveConfig(c);
        History h = new History(c);
        histories.put(c.getId(), h);
        return h;
      }
    }

    @Override
    public void append(BIHistory history, BHistoryRecord record)
    {
      synchronized (histories)
      {
        History h = histories.get(history.getId());
        if (h == null) throw new HistoryException("No history " + history.getId());
        BHistoryRecord r = (BHistoryRecord) record.newCopy();
        h.insert(r);
        boolean full = h.config.getCapacity() > 0 && h.records.size() > h.config.getCapacity();
        if (full) h.records.remove(0);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file(h.getId(), ".hdb"), !full))))
        {
          for (BHistoryRecord w : full ? h.records : Collections.singletonList(r))
          {
            out.writeUTF(w.getType().toString());
            w.write(out);
          }
        }
        catch (IOException e) { throw new HistoryException("Cannot append to " + h.getId(), e); }
      }
    }

    @Override
    public void renameHistory(BHistoryId id, BHistoryId newId)
    {
      synchronized (histories)
      {
        History h = histories.get(full(id));
        BHistoryId to = full(newId);
        if (h == null || histories.containsKey(to)) throw new HistoryException("Cannot rename history " + id + " to " + newId);
        File oldBog = file(h.getId(), ".bog"), oldData = file(h.getId(), ".hdb");
        histories.remove(h.getId());
        h.config.setId(to);
        saveConfig(h.config);
        oldBog.delete();
        if (oldData.exists() && !oldData.renameTo(file(to, ".hdb"))) throw new HistoryException("Cannot rename " + oldData);
        histories.put(to, h);
      }
    }

    @Override
    public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end)
    {
      synchronized (histories) { return new BListTable<>(((History) history).range(start, end), null); }
    }

    @Override
    public BITable<BHistoryRecord> timeQueryWithArchive(BIHistory history, BAbsTime start, BAbsTime end, boolean descending)
    {
      History h = (History) history;
      List<BHistoryRecord> local;
      long held;
      synchronized (histories)
      {
        local = h.range(start, end);
        held = h.records.isEmpty() ? Long.MAX_VALUE : h.records.get(0).getTimestamp().getMillis();
      }
      long archiveEnd = Math.min(end == null ? Clock.millis() : end.getMillis(), held - 1);
      List<BHistoryRecord> older = archived(h.config, start == null ? BAbsTime.NULL : start, BAbsTime.make(archiveEnd), descending);
      List<BHistoryRecord> out = new ArrayList<>();
      if (descending)
      {
        Collections.reverse(local);
        out.addAll(local);
        out.addAll(older);
      }
      else
      {
        out.addAll(older);
        out.addAll(local);
      }
      return new BListTable<>(out, null);
    }

    @Override public void close() { }
  };

  private final File folder;
  private final Map<BHistoryId, History> histories = new LinkedHashMap<>();
}
