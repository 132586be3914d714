package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.file.IFileUploadStatus;

/**
 * Interface declaring an object capable of adding request data to messages.
 */
public interface IEndFileUploadHandler extends ICloudLinkMessageHandler<Void>, IAddMessageData<IFileUploadStatus>
{
//region Methods
  // Operation ID
  static String getOperationId()
  {
    // Typed on Void, so callers get completion only, not a result value.
    return "endFileUpload";
  }
//endregion Methods
}
