package com.tridium.cloudLink.msg;

public class AckAlarmResult
{
  private final boolean success;
  private final String message;

  public AckAlarmResult(boolean success, String message)
  {
    this.success = success;
    this.message = message;
  }

  public boolean isSuccess()
  {
    return success;
  }

  public String getMessage()
  {
    return message;
  }
}
