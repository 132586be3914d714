/*
 * Declares a message handler typed on IFileUploadInfo and FileUploadRequest, whose static
 * getOperationId returns the fixed name "startFileUpload".
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.IFileUploadInfo;

public interface IStartFileUploadHandler extends ICloudLinkMessageHandler<IFileUploadInfo>, IAddMessageData<FileUploadRequest>
{
  static String getOperationId()
  {
    return "startFileUpload";
  }
}
