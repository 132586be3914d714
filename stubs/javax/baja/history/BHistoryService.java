// Stand-in for the Niagara framework's javax.baja.history.BHistoryService: holds only what cloudLink calls.
package javax.baja.history;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The service that holds the station's history database. */
public abstract class BHistoryService extends BAbstractService
{
  public static final Type TYPE = Sys.loadType(BHistoryService.class);
  @Override public Type getType() { return TYPE; }

  public abstract BHistoryDatabase getDatabase();
}
