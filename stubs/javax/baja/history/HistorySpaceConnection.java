// Stand-in for the Niagara framework's javax.baja.history.HistorySpaceConnection: holds only what cloudLink calls.
package javax.baja.history;

/** A session on the station's histories, for looking them up. */
public interface HistorySpaceConnection extends AutoCloseable
{
  /** The history with the id, or null. */
  BIHistory getHistory(BHistoryId id);

  boolean exists(BHistoryId id);

  @Override void close();
}
