// Stand-in for the Niagara framework's javax.baja.history.db.HistoryDatabaseConnection: holds only what cloudLink calls.
package javax.baja.history.db;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;

/** A session on the history database: makes histories, appends to them and queries them. */
public interface HistoryDatabaseConnection extends HistorySpaceConnection
{
  BIHistory createHistory(BHistoryConfig config);

  void append(BIHistory history, BHistoryRecord record);

  /** The records from start to end (both included, null for open), oldest first. */
  BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end);
}
