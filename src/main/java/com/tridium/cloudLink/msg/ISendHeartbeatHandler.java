/*
 * Handler that adds string-keyed maps of values to a message and yields a SendHeartbeatResult; the
 * health status and system info handlers extend it with their own ids.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import java.util.Map;

public interface ISendHeartbeatHandler extends ICloudLinkMessageHandler<SendHeartbeatResult>,
  IAddMessageData<Map<String, Object>>
{
//region Operation ID
  static String getOperationId()
  {
    return "sendHeartbeat";
  }
//endregion Operation ID
}
