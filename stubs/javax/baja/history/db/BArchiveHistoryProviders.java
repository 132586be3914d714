// Stand-in for the Niagara framework's javax.baja.history.db.BArchiveHistoryProviders: holds only what cloudLink calls.
package javax.baja.history.db;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The history service's archive history providers, asked in order for records older than a history holds. */
public class BArchiveHistoryProviders extends BComponent
{
  public static final Type TYPE = Sys.loadType(BArchiveHistoryProviders.class);
  @Override public Type getType() { return TYPE; }

  @Override public boolean isChildLegal(BComponent child) { return child instanceof BArchiveHistoryProvider; }
}
