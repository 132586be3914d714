// Stand-in for the Niagara framework's javax.baja.history.db.BHistoryDatabase: holds only what cloudLink calls.
package javax.baja.history.db;

import javax.baja.history.BIHistory;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's store of histories. */
public abstract class BHistoryDatabase extends BComponent
{
  public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);
  @Override public Type getType() { return TYPE; }

  public abstract HistoryDatabaseConnection getDbConnection(Context cx);

  public abstract BIHistory[] getHistories();
}
