// Stand-in for the Niagara framework's javax.baja.history.db.HistoryDatabaseConnection: holds only what cloudLink calls.
package javax.baja.history.db;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;

/** A session on the history database: makes histories, appends to them, renames and queries them. */
public interface HistoryDatabaseConnection extends HistorySpaceConnection
{
  /** Makes the history of the config's id (a shorthand id taking the station's name). */
  BIHistory createHistory(BHistoryConfig config);

  void append(BIHistory history, BHistoryRecord record);

  /** Gives the history the new id, keeping its records. */
  void renameHistory(BHistoryId id, BHistoryId newId);

  /** The records the station holds from start to end (both included, null for open), oldest first. */
  BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end);

  /**
   * The records from start to end (end null for open), oldest or newest first: those older than
   * the history holds are asked of the history service's archive history providers.
   */
  BITable<BHistoryRecord> timeQueryWithArchive(BIHistory history, BAbsTime start, BAbsTime end, boolean descending);
}
