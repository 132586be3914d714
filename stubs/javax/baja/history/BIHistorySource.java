// Stand-in for the Niagara framework's javax.baja.history.BIHistorySource: holds only what cloudLink calls.
package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A component that collects records into a history, configured by its historyConfig property. */
public interface BIHistorySource extends BInterface
{
  Type TYPE = Sys.loadType(BIHistorySource.class);
}
