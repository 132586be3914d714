// Stand-in for the Niagara framework's com.tridium.collection.BListTable: holds only what cloudLink calls.
package com.tridium.collection;

import java.util.ArrayList;
import java.util.List;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A table of the rows of a list; its cursors give the table's context. */
public class BListTable<T> extends BObject implements BITable<T>
{
  public BListTable(List<T> rows, Context context)
  {
    this.rows = new ArrayList<>(rows);
    this.context = context;
  }

  @Override
  public TableCursor<T> cursor()
  {
    return new TableCursor<T>()
    {
      public Context getContext() { return context; }
      public boolean next() { return ++i < rows.size(); }
      public T get() { return rows.get(i); }
      int i = -1;
    };
  }

  public static final Type TYPE = Sys.loadType(BListTable.class);
  @Override public Type getType() { return TYPE; }

  private final List<T> rows;
  private final Context context;
}
