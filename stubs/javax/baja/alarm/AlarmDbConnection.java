// Stand-in for the Niagara framework's javax.baja.alarm.AlarmDbConnection: holds only what cloudLink calls.
package javax.baja.alarm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

/**
 * A connection to the alarm database: records by uuid, the count of records, the open alarms (not
 * both acknowledged and normal) by source, and updates of records.
 */
public class AlarmDbConnection implements AutoCloseable
{
  AlarmDbConnection(BAlarmDatabase db) { this.db = db; }

  /** The record of that uuid, or null. */
  public BAlarmRecord getRecord(BUuid uuid) throws IOException { return db.get(uuid.encodeToString()); }

  /** Writes the record over the one of its uuid. */
  public void update(BAlarmRecord record) throws IOException { db.store(record); }

  public int getRecordCount() throws IOException { return db.list().size(); }

  /** The sources that have open alarms, each with its latest one. */
  public Cursor<BAlarmSource> getOpenAlarmSources() throws IOException
  {
    Map<String, BAlarmSource> sources = new LinkedHashMap<>();
    for (BAlarmRecord r : open()) sources.put(r.getSource().encodeToString(), new BAlarmSource(r));
    return cursor(new ArrayList<>(sources.values()));
  }

  /** The open alarms of the source, oldest first. */
  public Cursor<BAlarmRecord> getOpenAlarmsForSource(BOrdList source) throws IOException
  {
    return cursor(open().stream().filter(r -> r.getSource().equals(source)).collect(Collectors.toList()));
  }

  @Override public void close() { }

  private List<BAlarmRecord> open()
  {
    return db.list().stream().filter(r -> !(r.isAcknowledged() && r.isNormal())).collect(Collectors.toList());
  }

  private static <T> Cursor<T> cursor(List<T> items)
  {
    Iterator<T> it = items.iterator();
    return new Cursor<T>()
    {
      public Context getContext() { return null; }
      public boolean next()
      {
        current = it.hasNext() ? it.next() : null;
        return current != null;
      }
      public T get() { return current; }
      T current;
    };
  }

  private final BAlarmDatabase db;
}
