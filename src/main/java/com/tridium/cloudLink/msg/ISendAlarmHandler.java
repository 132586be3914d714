package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.alarm.BAlarmRecord;

/**
 * Interface for sending an alarm to the cloud.
 */
public interface ISendAlarmHandler extends ICloudLinkMessageHandler<Boolean>
{
//region Methods
  /**
   * Adds an alarm to the message.
   * @return whether or not the alarm was successfully added to the message.
   */
  boolean add( BAlarmRecord alarm );
//endregion Methods

//region Operation ID Method
  /**
   * Operation ID
   * @return CL operation id for this message
   */
  static String getOperationId()
  {
    // Uses the same sendAlarm id as ISendBatchAlarmHandler, but here add returns a boolean, not a
    // byte count.
    return "sendAlarm";
  }
//endregion Operation ID Method
}
