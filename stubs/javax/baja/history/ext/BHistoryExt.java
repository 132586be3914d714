// Stand-in for the Niagara framework's javax.baja.history.ext.BHistoryExt: holds only what cloudLink calls.
package javax.baja.history.ext;

import javax.baja.control.BPointExtension;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BIHistorySource;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The extension of a point that collects its values into a history. */
public abstract class BHistoryExt extends BPointExtension implements BIHistorySource
{
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);

  public static final Type TYPE = Sys.loadType(BHistoryExt.class);
  @Override public Type getType() { return TYPE; }

  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig) get(historyConfig); }
}
