/*
 * Command response handler that adds read status wrappers keyed by name, whereas the single read
 * handler adds them without a name.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BReadPointCommand;

public interface IMultiPointReadCommandHandler extends ICloudLinkMessageHandler<Boolean>,
  IAddNamedMessageData<BReadPointCommand.StatusWrapper>
{
  // Operation ID
  static String getOperationId()
  {
    return "commandResponse";
  }
}
