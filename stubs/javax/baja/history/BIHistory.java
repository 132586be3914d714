// Stand-in for the Niagara framework's javax.baja.history.BIHistory: holds only what cloudLink calls.
package javax.baja.history;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/** A history of the station's history database. */
public interface BIHistory extends BInterface
{
  BHistoryId getId();
  BHistoryConfig getConfig();

  /** A property of the history's config, such as valueFacets. */
  default javax.baja.sys.BValue get(String name) { return getConfig().get(name); }
  BTypeSpec getRecordType();
  /** The history's ord, such as "history:/station/name". */
  BOrd getOrdInSession();
  /** Gives the history the categories that grant access to it. */
  void setCategoryMask(BCategoryMask mask);
  /** Lets go of the history's storage after a look-up. */
  void close();

  Type TYPE = Sys.loadType(BIHistory.class);
}
