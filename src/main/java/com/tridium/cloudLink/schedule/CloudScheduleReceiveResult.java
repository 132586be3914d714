/*
 * Holds the status and messages of one schedule import, which the import code returns inside an
 * already completed future; isSuccessful is true only when the status is exactly "Success", so
 * "Fail", "Exception" or an empty status all count as unsuccessful.
 */
package com.tridium.cloudLink.schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class represents result of cloud schedule receive operation
 * <p>
 * The class is used for async transportation of the operation result
 */
public class CloudScheduleReceiveResult
{
  public CloudScheduleReceiveResult()
  {
    status = "";
    messages = new ArrayList<>();
  }

  public CloudScheduleReceiveResult(String status)
  {
    this.status = status;
    messages = new ArrayList<>();
  }

  public CloudScheduleReceiveResult(String status, String message)
  {
    this.status = status;
    messages = new ArrayList<>();
    messages.add(message);
  }

  /**
   * Keeps the given list itself rather than a copy, so later additions also change the caller's
   * list; with a null list, addMessage and addAll add nothing and return false.
   */
  public CloudScheduleReceiveResult(String status, List<String> messages)
  {
    this.status = status;
    this.messages = messages;
  }

  public String getStatus()
  {
    return status;
  }

  public List<String> getMessages()
  {
    return messages;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public void setMessages(List<String> messages)
  {
    this.messages = messages;
  }

  /**
   * Returns false and adds nothing when either the message or the list is null.
   */
  public boolean addMessage(String message)
  {
    if ((message != null) && (messages != null))
    {
      messages.add(message);
      return true;
    }
    return false;
  }

  public boolean addAll(Collection<String> stringCollection)
  {
    if ((stringCollection != null) && (messages != null))
    {
      messages.addAll(stringCollection);
      return true;
    }
    return false;
  }

  public boolean isSuccessful()
  {
    return ("Success".equals(status));
  }

  private String status;
  private List<String> messages;

  /**
   * These shared instances have setters and a mutable list, so a change made through one is seen
   * by every later user.
   */
  public static final CloudScheduleReceiveResult DEFAULT = new CloudScheduleReceiveResult();
  public static final CloudScheduleReceiveResult EXCEPTION = new CloudScheduleReceiveResult("Exception");
  public static final CloudScheduleReceiveResult SUCCESS = new CloudScheduleReceiveResult("Success");

}
