package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import java.util.Map;

/**
 * Interface declaring an object capable of building the send model open message and
 * executing the send model open operation.
 */
public interface ISendModelOpenHandler
  extends ICloudLinkMessageHandler<Map<String, Object>>
{
//region Definitions
  static String getOperationId()
  {
    // Open takes only properties and no added items; its result is a map, like the close
    // handler's.
    return "sendOpenModel";
  }

//region Dependency Injected
  void setProperties( Map<String, Object> properties );
//endregion Dependency Injected
//endregion Definitions
}
