package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

/**
 * Interface for requesting the model ingestion status from the cloud.
 */
public interface IGetModelIngestionStatusHandler
  extends ICloudLinkMessageHandler<IModelIngestStatusResult>,
  IAddMessageData<String>
{
//region Operation ID
  static String getOperationId()
  {
    // The reply type is IModelIngestStatusResult; added data are plain strings.
    return "getModelIngestionStatus";
  }
//endregion Operation ID
}
