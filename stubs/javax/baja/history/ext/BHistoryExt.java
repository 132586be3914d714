// Stand-in for the Niagara framework's javax.baja.history.ext.BHistoryExt: holds only what cloudLink calls.
package javax.baja.history.ext;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * The extension of a point that collects its values into a history of the station's history
 * database. Started, it makes the history of its historyConfig if there is none: the point's name
 * when the id is null, a shorthand id taking the station's name, the record type of the point's
 * out, itself as the source. Setting another id renames the history. Subclasses say when a record
 * of the point's out is collected.
 */
public abstract class BHistoryExt extends BPointExtension implements BIHistorySource
{
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);

  public static final Type TYPE = Sys.loadType(BHistoryExt.class);
  @Override public Type getType() { return TYPE; }

  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig) get(historyConfig); }

  @Override
  public void started() throws Exception
  {
    BControlPoint point = getParentPoint();
    Optional<HistoryDatabaseConnection> conn = connection();
    if (point == null || !conn.isPresent()) return;
    BHistoryConfig config = getHistoryConfig();
    historyId = null;
    if (config.getId().isNull()) config.setId(BHistoryId.make(station(), point.getName()));
    config.setRecordType(BTypeSpec.make(BTrendRecord.typeFor(point.getOutStatusValue())));
    config.setSource(BOrdList.make(getNavOrd()));
    historyId = config.getId().fromShorthand(station());
    if (!conn.get().exists(historyId)) conn.get().createHistory(config);
  }

  /** A new id of the config renames the history. */
  @Override
  public void changed(Property p, Context cx)
  {
    if (p != historyConfig || historyId == null) return;
    BHistoryId now = getHistoryConfig().getId().fromShorthand(station());
    if (now.equals(historyId)) return;
    connection().ifPresent(c -> c.renameHistory(historyId, now));
    historyId = now;
  }

  /** Appends a record of the out to the history. */
  protected void collect(BStatusValue out)
  {
    try
    {
      HistoryDatabaseConnection conn = connection().orElse(null);
      BIHistory history = historyId == null || conn == null ? null : conn.getHistory(historyId);
      if (history != null) conn.append(history, BTrendRecord.make(BAbsTime.now(), out));
    }
    catch (RuntimeException e)
    {
      log.log(Level.WARNING, "Cannot collect into " + historyId, e);
    }
  }

  private static Optional<HistoryDatabaseConnection> connection()
  {
    Optional<BComponent> service = Sys.findService(BHistoryService.TYPE);
    return service.map(s -> ((BHistoryService) s).getDatabase().getDbConnection(null));
  }

  private static String station() { return Sys.getStation().getStationName(); }

  private volatile BHistoryId historyId;
  private static final Logger log = Logger.getLogger("history");
}
