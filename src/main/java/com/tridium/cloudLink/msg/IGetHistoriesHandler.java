package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.sys.BAbsTime;

/**
 * Interface declaring an object capable of adding request data to messages.
 */
public interface IGetHistoriesHandler extends ICloudLinkMessageHandler<GetHistoriesResult>
{
//region IGetHistoriesHandler
  int add( String id, BAbsTime startTime, BAbsTime endTime, boolean descending, int maxCount, boolean includePriorRecord, boolean includeNextRecord );

  /**
   * The default spans all time, as in GetHistoriesFilter.DEFAULT; override it to narrow the range.
   */
  default GetHistoriesFilter getFilter()
  { return GetHistoriesFilter.DEFAULT; }

  /**
   * The default is page 0 of 50 records, ascending, as in GetHistoriesParameters.DEFAULT.
   */
  default GetHistoriesParameters getRequestParameters()
  { return GetHistoriesParameters.DEFAULT; }
//endregion IGetHistoriesHandler

//region Operation ID Method
  // Operation ID
  static String getOperationId()
  {
    return "getHistoryData";
  }
//endregion Operation ID Method
}
