package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Interface declaring an object capable of adding send model close message specific data.
 */
public interface ISendModelCloseHandler
  extends ICloudLinkMessageHandler<Map<String, Object>>, AutoCloseable
{
//region Definitions
  static String getOperationId()
  {
    // Unlike ISendModelHandler, this has no add method; only setProperties feeds it, and the
    // result is a plain map.
    return "sendCloseModel";
  }

//region Dependency Injected
  void setProperties( Map<String, Object> properties );
//endregion Dependency Injected

  @Override
  default void close() throws IOException
  {
    // Implemented as a default no-op so that implementations don't have to override when they don't need to clean up any resources
  }
//endregion Definitions
}
