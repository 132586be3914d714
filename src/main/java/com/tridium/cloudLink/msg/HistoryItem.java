/*
 * Holds a system id, a history id and one history record; its fields are final and set only in the
 * constructor.
 */
package com.tridium.cloudLink.msg;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;

public class HistoryItem
{
//region Constructor
  public HistoryItem( String systemId, BHistoryId historyId, BHistoryRecord record )
  {
    this.systemId = systemId;
    this.historyId = historyId;
    this.record = record;
  }
//endregion Constructor

//region HistoryItem
  public String getSystemId()
  {
    return systemId;
  }

  public BHistoryId getHistoryId()
  {
    return historyId;
  }

  public BHistoryRecord getRecord()
  {
    return record;
  }

  @Override
  public String toString()
  {
    // Joins the three parts with colons using each part's text form, so the result reads
    // systemId:historyId:record.
    return systemId+':'+historyId+':'+record;
  }
//endregion HistoryItem

//region Fields
  private final String systemId;
  private final BHistoryId historyId;
  private final BHistoryRecord record;
//endregion Fields
}
