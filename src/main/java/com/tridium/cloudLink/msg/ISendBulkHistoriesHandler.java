package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.history.HistoryItemWrapper;

import java.io.IOException;

/**
 * Interface declaring an object capable of adding bulk history data to messages.
 */
public interface ISendBulkHistoriesHandler extends ICloudLinkMessageHandler<SendHistoriesResult>, IAddMessageData<HistoryItemWrapper>, AutoCloseable
{
//region ISendHistoriesHandler
  boolean hasData();
//endregion ISendHistoriesHandler

//region Operation ID Method
  // Operation ID
  static String getOperationId()
  {
    // Distinct from the sendHistoryData id of ISendHistoriesHandler. This handler is
    // AutoCloseable, and the default close does nothing.
    return "sendHistoryBulkData";
  }
//endregion Operation ID Method

  @Override
  default void close() throws IOException
  {
    // default no-op implementation
  }
}
