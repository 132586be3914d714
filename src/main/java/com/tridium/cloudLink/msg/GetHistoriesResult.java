/*
 * Describes the result of a history request: page metadata, navigation links, and records grouped
 * by a string key and then by history id, each group with its own context. Static helpers put a
 * result count into a context as a facet and read it back, so the count travels with the records'
 * context.
 */
package com.tridium.cloudLink.msg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

public interface GetHistoriesResult
{
  /**
   * Name of the facet that conveys the optional history query result count.
   */
  String HISTORY_QUERY_RESULT_COUNT_FACET_KEY = "historyQueryResultCount";

//region Static Methods
  static Context makeHistoryQueryResultCountContext( Context context, int resultCount )
  {
    // Wraps the count in a one-entry facet set under the result count key.
    BFacets sysFacet = BFacets.make( HISTORY_QUERY_RESULT_COUNT_FACET_KEY, resultCount );

    // With no incoming context the facets alone serve as the context; otherwise they are layered
    // over the given one.
    return context == null ? sysFacet : new BasicContext( context, sysFacet );
  }

  static OptionalInt extractHistoryQueryResultCount( Context context )
  {
    if( context != null )
    {
      BObject obj = context.getFacet( HISTORY_QUERY_RESULT_COUNT_FACET_KEY );

      // A missing facet or one of another type gives an empty result, as a null context does.
      if( obj instanceof BInteger )
      {
        return OptionalInt.of( ((BInteger) obj).getInt() );
      }
    }

    return OptionalInt.empty();
  }
//endregion Static Methods

//region Interfaces
  public interface HistoriesResultPage
  {
    int getPageSize();

    int getTotalElements();

    int getPageCount();

    int getPageNumber();
  }

  public interface HistoriesResultLinks
  {
    String getFirst();

    String getSelf();

    String getNext();

    String getLast();
  }

  public static class RecordsWithContext
  {
    public RecordsWithContext( List<BHistoryRecord> records, Context context )
    {
      // Copies the records into a new list and wraps the copy read-only, so later changes to the
      // caller's list do not show here.
      this.records = Collections.unmodifiableList( new LinkedList<BHistoryRecord>( records ) );
      this.context = new BasicContext( context );
    }

    public List<BHistoryRecord> getRecords()
    { return records; }

    public Context getContext()
    { return context; }

    private final List<BHistoryRecord> records;
    private final Context context;
  }
//endregion Interfaces

//region GetHistoriesResult
  HistoriesResultPage page();

  HistoriesResultLinks links();

  Map<String, Map<BHistoryId, RecordsWithContext>> getHistoriesMap();
//endregion GetHistoriesResult
}
