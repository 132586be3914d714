// Stand-in for the Niagara framework's com.tridium.history.audit.BAbstractAuditHistorySource: holds only what cloudLink calls.
package com.tridium.history.audit;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.category.BCategoryMask;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.ITruncatable;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Property;
import javax.baja.util.BTypeSpec;

/**
 * A component that writes audit records into its history of the station's history database: the
 * history is made from historyConfig, with the id and record type the subclass gives, on the first
 * record; a station without a history service keeps no audit records.
 */
public abstract class BAbstractAuditHistorySource extends BComponent
{
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);

  public static final Type TYPE = Sys.loadType(BAbstractAuditHistorySource.class);
  @Override public Type getType() { return TYPE; }

  /** By name, since subclasses override the slot with their own default configuration. */
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig) get("historyConfig"); }

  protected abstract BTypeSpec getRecordType();
  protected abstract BHistoryId getHistoryId();
  protected abstract void auditStarted();
  protected abstract void auditStopped();

  /** The categories to give the history when it is made; none by default. */
  protected Optional<BCategoryMask> getHistoryCategoryMask(HistoryDatabaseConnection conn, BIHistory history)
  {
    return Optional.empty();
  }

  @Override
  public void started() throws Exception { startAudit(); }

  @Override
  public void stopped() throws Exception { stopAudit(); }

  public void startAudit()
  {
    if (auditing) return;
    getHistoryConfig().setId(getHistoryId());
    getHistoryConfig().setRecordType(getRecordType());
    auditing = true;
    auditStarted();
  }

  public void stopAudit()
  {
    if (!auditing) return;
    auditing = false;
    auditStopped();
  }

  /** Appends the record to the history, truncating a variable-size record to MAX_RECORD_SIZE. */
  public void audit(BAbstractAuditRecord record)
  {
    if (!auditing) return;
    Optional<BComponent> service = Sys.findService(BHistoryService.TYPE);
    if (!service.isPresent())
    {
      log.fine(() -> "No history service; audit record dropped: " + record);
      return;
    }
    if (record instanceof ITruncatable && !record.isFixedSize() && !((ITruncatable) record).truncate(MAX_RECORD_SIZE))
    {
      log.warning(() -> "Audit record too large; dropped: " + record);
      return;
    }
    try (HistoryDatabaseConnection conn = ((BHistoryService) service.get()).getDatabase().getDbConnection(null))
    {
      BIHistory history = conn.getHistory(getHistoryConfig().getId());
      if (history == null)
      {
        history = conn.createHistory((BHistoryConfig) getHistoryConfig().newCopy());
        getHistoryCategoryMask(conn, history).ifPresent(history::setCategoryMask);
      }
      conn.append(history, record);
    }
    catch (RuntimeException e)
    {
      log.log(Level.WARNING, "Cannot write audit record to " + getHistoryConfig().getId(), e);
    }
  }

  /** The largest audit record, in bytes, a history takes. */
  public static final int MAX_RECORD_SIZE = 32 * 1024;

  private volatile boolean auditing;
  private static final Logger log = Logger.getLogger("history.audit");
}
