// Stand-in for the Niagara framework's javax.baja.collection.TableCursor: holds only what cloudLink calls.
package javax.baja.collection;

import javax.baja.sys.Cursor;

public interface TableCursor<T> extends Cursor<T>
{
}
