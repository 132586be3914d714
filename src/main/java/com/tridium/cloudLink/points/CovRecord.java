/*
 * Holds one immutable change-of-value sample made of an id, a timestamp and a status value, each
 * rejected at construction if null.
 */
package com.tridium.cloudLink.points;

import java.util.Objects;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;

/**
 * COV record
 */
public class CovRecord
{
  public CovRecord(String id, BAbsTime timeStamp, BStatusValue statusValue)
  { 
    Objects.requireNonNull(id);
    Objects.requireNonNull(timeStamp);
    Objects.requireNonNull(statusValue);
    this.id = id;
    this.timeStamp = timeStamp;
    this.statusValue = statusValue;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // A null argument also fails this check, so it returns false.
    if (!(obj instanceof CovRecord))
    {
      return false;
    }
    CovRecord rec = (CovRecord)obj;
    return id.equals(rec.id)
      && timeStamp.equals(rec.timeStamp)
      && statusValue.equivalent(rec.statusValue);
  }
  
  @Override
  public int hashCode()
  {
    // The status value is left out because equals compares it by equivalence rather than equals,
    // so hashing only the id and timestamp keeps equal records hashing alike.
    return Objects.hash(id, timeStamp);
  }
  
  public String getId()
  {
    return id;
  }

  public BAbsTime getTimeStamp()
  {
    return timeStamp;
  }
  
  public BStatusValue getStatusValue()
  {
    return statusValue;
  }

  private final String id;
  private final BAbsTime timeStamp;
  private final BStatusValue statusValue;
}
