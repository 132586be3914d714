package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.alarm.AlarmCountEvent;
import com.tridium.cloudLink.command.CommandEvent;

import javax.baja.event.BEvent;
import javax.baja.sys.BComponentEvent;

/**
 * Interface declaring an object capable of adding request data to messages.
 */
public interface ISendEventHandler extends ICloudLinkMessageHandler<Boolean>
{
//region ISendEventHandler
  int add( BEvent event );

  /**
   * Overloads resolve on the argument's declared type, so cast before calling to reach the
   * intended one.
   */
  int add( BComponentEvent event );

  int add( CommandEvent event );

  int add( AlarmCountEvent event );
//endregion ISendEventHandler

//region Operation ID Method
  // Operation ID
  static String getOperationId()
  {
    return "sendEvent";
  }
//endregion Operation ID Method
}
