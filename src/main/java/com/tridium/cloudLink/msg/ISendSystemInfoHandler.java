package com.tridium.cloudLink.msg;

public interface ISendSystemInfoHandler extends ISendHeartbeatHandler
{
//region Operation ID
  static String getOperationId()
  {
    // Uses the same heartbeat contract as ISendHealthStatusHandler, sent under its own id.
    return "sendSystemInfo";
  }
//endregion Operation ID
}
