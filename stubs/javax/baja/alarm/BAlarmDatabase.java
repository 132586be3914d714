// Stand-in for the Niagara framework's javax.baja.alarm.BAlarmDatabase: holds only what cloudLink calls.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The alarm service's records, kept in memory by uuid in the order they were raised: a routed
 * record is added, or replaces the record of its uuid. Read and updated through its connections.
 */
public class BAlarmDatabase extends BObject
{
  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);
  @Override public Type getType() { return TYPE; }

  public AlarmDbConnection getDbConnection(Context cx) { return new AlarmDbConnection(this); }

  /** Adds the record, or replaces the one of its uuid. */
  synchronized void store(BAlarmRecord record) { records.put(record.getUuid().encodeToString(), (BAlarmRecord) record.newCopy()); }

  synchronized BAlarmRecord get(String uuid)
  {
    BAlarmRecord r = records.get(uuid);
    return r == null ? null : (BAlarmRecord) r.newCopy();
  }

  synchronized List<BAlarmRecord> list()
  {
    List<BAlarmRecord> all = new ArrayList<>();
    for (BAlarmRecord r : records.values()) all.add((BAlarmRecord) r.newCopy());
    return all;
  }

  private final Map<String, BAlarmRecord> records = new LinkedHashMap<>();
}
