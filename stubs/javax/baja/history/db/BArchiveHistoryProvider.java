// Stand-in for the Niagara framework's javax.baja.history.db.BArchiveHistoryProvider: holds only what cloudLink calls.
package javax.baja.history.db;

import java.util.Optional;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A source of the archived records of histories, older than the station holds: the history
 * database asks it, when it is likely to hold the history, for at most maxArchiveResultsPerQuery
 * records of a time range.
 */
public abstract class BArchiveHistoryProvider extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property enabled = newProperty(0, false, null);
  public static final Property maxArchiveResultsPerQuery = newProperty(0, 5000, BFacets.make(BFacets.MIN, BInteger.make(1)));

  public static final Type TYPE = Sys.loadType(BArchiveHistoryProvider.class);
  @Override public Type getType() { return TYPE; }

  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  /** By name, since subclasses override the slot with their own default. */
  public int getMaxArchiveResultsPerQuery() { return ((BInteger) get("maxArchiveResultsPerQuery")).getInt(); }
  public void setMaxArchiveResultsPerQuery(int v) { set("maxArchiveResultsPerQuery", BInteger.make(v)); }

  /** Running, enabled and not in fault. */
  public boolean isOperational() { return isRunning() && getEnabled() && !getStatus().isFault(); }

  public abstract boolean isLikelyToContainArchivedHistory(BHistoryConfig historyConfig, Context cx);

  protected abstract Optional<Cursor<BHistoryRecord>> doTimeQuery(BHistoryConfig historyConfig, BAbsTime startTime,
                                                                  BAbsTime endTime, boolean reverse, int limit, Context cx);

  /** The archived records from start to end (both included), at most maxArchiveResultsPerQuery of them. */
  public Optional<Cursor<BHistoryRecord>> timeQuery(BHistoryConfig historyConfig, BAbsTime start, BAbsTime end, boolean reverse, Context cx)
  {
    return doTimeQuery(historyConfig, start, end, reverse, getMaxArchiveResultsPerQuery(), cx);
  }
}
