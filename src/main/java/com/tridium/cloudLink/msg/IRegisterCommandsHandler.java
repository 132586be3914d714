package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

public interface IRegisterCommandsHandler extends ICloudLinkMessageHandler<Boolean>, IAddMessageData<String>
{
//region Operation ID
  static String getOperationId()
  {
    // Has its own operation id; each added item is a String.
    return "registerCommands";
  }
//endregion Operation ID
}
