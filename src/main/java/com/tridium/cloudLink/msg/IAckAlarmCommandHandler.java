/*
 * Handler that adds AckAlarmResult data and yields a Boolean, under the shared commandResponse
 * operation id.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

public interface IAckAlarmCommandHandler extends ICloudLinkMessageHandler<Boolean>, IAddMessageData<AckAlarmResult>
{
  // Operation ID
  static String getOperationId()
  {
    return "commandResponse";
  }
}
