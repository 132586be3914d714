// Stand-in for the Niagara framework's javax.baja.collection.BITable: holds only what cloudLink calls.
package javax.baja.collection;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Rows that a cursor walks. */
public interface BITable<T> extends BInterface
{
  TableCursor<T> cursor();

  Type TYPE = Sys.loadType(BITable.class);
}
