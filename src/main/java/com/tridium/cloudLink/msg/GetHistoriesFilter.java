package com.tridium.cloudLink.msg;

import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;

/**
 * Provides start and end time filters for historical data requests.
 */
public interface GetHistoriesFilter
{
//region Default
  GetHistoriesFilter DEFAULT = new GetHistoriesFilter()
  {
    @Override
    public BAbsTime getStartTime()
    {
      // Epoch start in UTC, so with END_OF_TIME the default filter spans all records.
      return BAbsTime.make( 0L, BTimeZone.UTC );
    }

    @Override
    public BAbsTime getEndTime()
    {
      return BAbsTime.END_OF_TIME;
    }
  };
//endregion Default

//region GetHistoriesFilter
  BAbsTime getStartTime();

  BAbsTime getEndTime();
//endregion GetHistoriesFilter

}
