package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.alarm.BAlarmRecord;

/* Interface for adding a batch of alarms to a single message to the cloud. */
public interface ISendBatchAlarmHandler extends ICloudLinkMessageHandler<Boolean>
{
//region Methods
  /**
   * Adds an alarm to the message.
   * @return the number of bytes added to this message.  if this number is 0 then the alarm could not be added.
   */
  int add( BAlarmRecord alarm );

  /**
   * @return true if this message contains alarm data, false if otherwise.
   */
  boolean hasData();
//endregion Methods

//region Operation ID Method
  /**
   * Operation ID
   * @return CL operation id for this message
   */
  static String getOperationId()
  {
    // Shares sendAlarm with ISendAlarmHandler. When add returns 0 the alarm was not added, so
    // check it before assuming the batch holds it.
    return "sendAlarm";
  }
//endregion Operation ID Method
}
