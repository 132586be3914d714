/*
 * Holder pairing a point id with a boolean outcome; both fields are final and set only by the
 * constructor.
 */
package com.tridium.cloudLink.msg;

public class PointWriteResult
{
  private final String pointId;
  private final boolean result;

  public PointWriteResult(String pointId, boolean result)
  {
    this.pointId = pointId;
    this.result = result;
  }

  public String getPointId()
  {
    return pointId;
  }

  public boolean isResult()
  {
    return result;
  }
}
