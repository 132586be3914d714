package com.tridium.cloudLink.msg;

/**
 * Returns optional parameters for the requestHistories message, such as sorting and pagination.
 */
public interface GetHistoriesParameters
{
//region Static
  GetHistoriesParameters DEFAULT = new GetHistoriesParameters()
  {
    @Override
    public boolean sortByTimeDescending()
    {
      return false;
    }

    @Override
    public int getPageSize()
    {
      // Defaults ask for page 0 with 50 records per page, ascending by time, and no prior or next
      // record.
      return 50;
    }

    @Override
    public int getPageNum()
    {
      return 0;
    }

    @Override
    public boolean requestPrevRecord()
    {
      return false;
    }

    @Override
    public boolean requestNextRecord()
    {
      return false;
    }
  };
//endregion Static

//region GetHistoriesParameters
  boolean sortByTimeDescending();

  int getPageSize();

  int getPageNum();

  boolean requestPrevRecord();

  boolean requestNextRecord();
//endregion GetHistoriesParameters
}
