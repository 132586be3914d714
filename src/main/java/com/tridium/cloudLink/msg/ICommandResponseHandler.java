/*
 * Message handler with a Boolean result under the commandResponse id, which several command
 * handlers share.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

public interface ICommandResponseHandler extends ICloudLinkMessageHandler<Boolean>
{
  // Operation ID
  static String getOperationId()
  {
    return "commandResponse";
  }
}
