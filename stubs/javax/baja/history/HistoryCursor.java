// Stand-in for the Niagara framework's javax.baja.history.HistoryCursor: holds only what cloudLink calls.
package javax.baja.history;

import java.io.IOException;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;

/**
 * The boundary records of a history query, kept in the facets of its cursor's context: the record
 * just before the first one given (preRecord) and the one just after the last (postRecord).
 */
public final class HistoryCursor
{
  public static final String PRE_RECORD = "preRecord";
  public static final String POST_RECORD = "postRecord";

  public static BFacets makeBoundaryRecordFacets(BHistoryRecord pre, BHistoryRecord post)
  {
    return BFacets.make(BFacets.make(PRE_RECORD, pre), POST_RECORD, post);
  }

  /** The record before the first one, or null; IOException when the facet holds something else. */
  public static BHistoryRecord extractPreRecord(BFacets facets) throws IOException { return record(facets, PRE_RECORD); }

  /** The record after the last one, or null; IOException when the facet holds something else. */
  public static BHistoryRecord extractPostRecord(BFacets facets) throws IOException { return record(facets, POST_RECORD); }

  private static BHistoryRecord record(BFacets facets, String name) throws IOException
  {
    BObject v = facets == null ? null : facets.get(name);
    if (v == null || v instanceof BHistoryRecord) return (BHistoryRecord) v;
    throw new IOException("Facet " + name + " holds no history record: " + v);
  }

  private HistoryCursor() {}
}
