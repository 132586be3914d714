// Stand-in for the Niagara framework's javax.baja.collection.BITable: holds only what cloudLink calls.
package javax.baja.collection;

import javax.baja.sys.BInterface;

/** Rows that a cursor walks. */
public interface BITable<T> extends BInterface
{
  TableCursor<T> cursor();
}
