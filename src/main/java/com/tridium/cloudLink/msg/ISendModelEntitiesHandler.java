package com.tridium.cloudLink.msg;

/**
 * Interface declaring an object capable of adding send model message specific data.
 */
public interface ISendModelEntitiesHandler
  extends ISendModelHandler
{
//region Definitions
  static String getOperationId()
  {
    // Entity messages use sendModel, while open and close have their own ids.
    return "sendModel";
  }
//endregion Definitions
}
