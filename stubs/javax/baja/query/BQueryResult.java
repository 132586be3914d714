// Stand-in for the Niagara framework's javax.baja.query.BQueryResult: holds only what cloudLink calls.
package javax.baja.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The objects a query found. */
public class BQueryResult<T> extends BObject implements BITable<T>
{
  public BQueryResult(List<T> rows) { this.rows = new ArrayList<>(rows); }

  @Override
  public TableCursor<T> cursor()
  {
    return new TableCursor<T>()
    {
      public Context getContext() { return null; }
      public boolean next() { return ++i < rows.size(); }
      public T get() { return rows.get(i); }
      int i = -1;
    };
  }

  public Stream<T> stream() { return rows.stream(); }

  public static final Type TYPE = Sys.loadType(BQueryResult.class);
  @Override public Type getType() { return TYPE; }
  private final List<T> rows;
}
