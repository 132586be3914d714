package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Declares no operation id itself; subinterfaces such as ISendModelEntitiesHandler supply one.
 */
public interface ISendModelHandler extends ICloudLinkMessageHandler<ISendModelResult>, IAddMessageData<Object>, AutoCloseable
{
//region Definitions
//region Dependency Injected
  void setProperties( Map<String, Object> properties );

  boolean hasData();
//endregion Dependency Injected

  @Override
  default void close() throws IOException
  {
    // Implemented as a default no-op so that implementations don't have to override when they don't need to clean up any resources
  }
//endregion Definitions
}
