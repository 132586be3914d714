// Stand-in for the Niagara framework's javax.baja.history.BHistoryService: holds only what cloudLink calls.
package javax.baja.history;

import java.io.File;
import javax.baja.history.db.BArchiveHistoryProviders;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The service that holds the station's history database, kept in the station's history folder, and its archive history providers. */
public class BHistoryService extends BAbstractService
{
  public static final Property archiveHistoryProviders = newProperty(0, new BArchiveHistoryProviders(), null);

  public static final Type TYPE = Sys.loadType(BHistoryService.class);
  @Override public Type getType() { return TYPE; }

  public BArchiveHistoryProviders getArchiveHistoryProviders() { return (BArchiveHistoryProviders) get(archiveHistoryProviders); }

  /** The database, opened from the station's history folder on first use. */
  public synchronized BHistoryDatabase getDatabase()
  {
    if (database == null) database = new BHistoryDatabase(new File(Sys.getStationHome(), "history"));
    return database;
  }

  private BHistoryDatabase database;
}
