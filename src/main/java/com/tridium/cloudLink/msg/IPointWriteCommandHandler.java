/*
 * Command response handler that adds Boolean write outcomes and yields a Boolean result.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

public interface IPointWriteCommandHandler extends ICloudLinkMessageHandler<Boolean>,
  IAddMessageData<Boolean>
{
  // Operation ID
  static String getOperationId()
  {
    return "commandResponse";
  }
}
