package com.tridium.cloudLink.msg;

public interface IDeviceInfoHandler
  extends ISendModelEntitiesHandler
{
//region Operation ID
  static String getOperationId()
  {
    // Has its own id; ISendModelEntitiesHandler.getOperationId returns sendModel.
    return "sendNameplateInfo";
  }
//endregion Operation ID

//region IDeviceInfoHandler
  @Override
  boolean hasData();
//endregion IDeviceInfoHandler
}
