/*
 * Command response handler that adds one read status wrapper per call; its result is a Boolean and
 * its operation id is commandResponse.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BReadPointCommand;

public interface IPointReadCommandHandler extends ICloudLinkMessageHandler<Boolean>,
  IAddMessageData<BReadPointCommand.StatusWrapper>
{
  // Operation ID
  static String getOperationId()
  {
    return "commandResponse";
  }
}
