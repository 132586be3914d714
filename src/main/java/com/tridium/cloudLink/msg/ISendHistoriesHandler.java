package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.history.HistoryItemWrapper;

/**
 * Interface declaring an object capable of adding history data to messages.
 */
public interface ISendHistoriesHandler extends ICloudLinkMessageHandler<SendHistoriesResult>, IAddMessageData<HistoryItemWrapper>
{
//region ISendHistoriesHandler
  boolean hasData();
//endregion ISendHistoriesHandler

//region Operation ID Method
  // Operation ID
  static String getOperationId()
  {
    // Non-bulk counterpart of sendHistoryBulkData; both add HistoryItemWrapper and return
    // SendHistoriesResult.
    return "sendHistoryData";
  }
//endregion Operation ID Method
}
