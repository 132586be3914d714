package com.tridium.cloudLink.msg;

public interface ISendHealthStatusHandler extends ISendHeartbeatHandler
{
//region Operation ID
  static String getOperationId()
  {
    // Reuses the heartbeat handler contract under its own operation id.
    return "sendHealthStatus";
  }
//endregion Operation ID
}
