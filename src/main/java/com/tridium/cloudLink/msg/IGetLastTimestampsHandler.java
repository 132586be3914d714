package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import java.util.Collection;

/**
 * Requests the last timestamps for a collection of tag names.
 */
public interface IGetLastTimestampsHandler extends ICloudLinkMessageHandler<GetLastTimestampsResult>
{
//region Methods
  /**
   * Adds the given tag names to the message
   * @param tagNames - the collection of tag names
   */
  int add( Collection<String> tagNames );
//endregion Methods

//region Operation ID Method
  /**
   * Operation ID
   * @return CL operation id for this message
   */
  static String getOperationId()
  {
    // The operation id is singular getLastTimestamp, although the handler and result names use the
    // plural.
    return "getLastTimestamp";
  }
//endregion Operation ID Method
}
