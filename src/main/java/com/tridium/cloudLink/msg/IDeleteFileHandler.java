/*
 * Handler that adds files given as strings, yields a Boolean, and uses the deleteModel operation
 * id.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

public interface IDeleteFileHandler extends ICloudLinkMessageHandler<Boolean>, IAddFileData<String>
{
  // Operation ID
  static String getOperationId()
  {
    return "deleteModel";
  }
}
