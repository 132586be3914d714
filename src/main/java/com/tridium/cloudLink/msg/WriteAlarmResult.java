package com.tridium.cloudLink.msg;

public class WriteAlarmResult
{
  private final boolean success;
  private final String message;

  public WriteAlarmResult(boolean success, String message)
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
