package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.points.CovRecord;

import javax.baja.sys.BIObject;

/**
 * Interface declaring an object capable of adding request data to messages.
 */
public interface ISendPointValuesHandler extends ICloudLinkMessageHandler<Boolean>
{
//region ISendPointValuesHandler
  /**
   * @param obj to add to the message
   * @return how many additional bytes were added to the current size
   */
  int add( BIObject obj );

  /**
   * Adds a CovRecord to the message
   * @return how many additional bytes were added to the current size
   */
  int add( CovRecord covRecord );

  /**
   * Whether the message has point data
   * @return boolean
   */
  boolean hasData();
//endregion ISendPointValuesHandler

//region Operation ID Method
  // Operation ID
  static String getOperationId()
  {
    // Both add overloads report the bytes added to the current size, so a running total gives the
    // message size.
    return "sendPoints";
  }
//endregion Operation ID Method
}
