package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.schedule.BAbstractSchedule;

/**
 * Interface declaring an object capable of adding request data to messages.
 */
public interface ISendScheduleHandler extends ICloudLinkMessageHandler<Void>
{
//region Methods
  /**
   * Adds a schedule to the message.
   * @param schedule to add to the message.
   */
  int add( BAbstractSchedule schedule );
//endregion Methods

//region Operation ID Method
  // Operation ID
  static String getOperationId()
  {
    // The operation id is exportSchedule, not a send-style name like the other handlers.
    return "exportSchedule";
  }
//endregion Operation ID Method
}
