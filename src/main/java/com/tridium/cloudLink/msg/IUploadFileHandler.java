/*
 * Handler type with a Boolean result and String file data, named by the operation id
 * "uploadModelFile".
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

public interface IUploadFileHandler extends ICloudLinkMessageHandler<Boolean>, IAddFileData<String>
{
  static String getOperationId()
  {
    return "uploadModelFile";
  }
}
