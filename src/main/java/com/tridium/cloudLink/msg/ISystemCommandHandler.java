/*
 * Handler type with a Boolean result and generic message data, named by the operation id
 * "commandResponse".
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

public interface ISystemCommandHandler<T> extends ICloudLinkMessageHandler<Boolean>, IAddMessageData<T>
{
  static String getOperationId()
  {
    return "commandResponse";
  }
}
