/*
 * Command response handler whose message data are PointWriteResult entries, each add returning an
 * int.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

public interface IMultiPointWriteCommandHandler extends ICloudLinkMessageHandler<Boolean>,
  IAddMessageData<PointWriteResult>
{
  // Operation ID
  static String getOperationId()
  {
    return "commandResponse";
  }
}
