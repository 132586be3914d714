/*
 * Describes one incoming command: subclasses supply its caller, auth, ids, parameters, metadata,
 * priority and whether status replies are suppressed, and define execute. The base keeps mutable
 * command, user and status slots for callers to fill in.
 */
package com.tridium.cloudLink.command;

import java.util.Map;

import javax.baja.user.BUser;

public abstract class CommandRequest
{
  public abstract String getCaller();
  public abstract Object getAuth();
  public abstract String getMessageId();
  public abstract String getCommandId();
  public abstract String getCommandName();
  public abstract String getCommandParams();
  public abstract Map<String, Object> getMetadata();
  public abstract int getPriority();
  public abstract boolean getSuppressStatusResponse();

  public abstract void execute();

  public BCommand getCommand()
  {
    return command;
  }

  public void setCommand(BCommand command)
  {
    this.command = command;
  }

  public BUser getUser()
  {
    return user;
  }

  public void setUser(BUser user)
  {
    this.user = user;
  }

  public BCommandStatus getStatus()
  {
    return status;
  }

  public void setStatus(BCommandStatus status)
  {
    this.status = status;
  }

  protected BCommand command;
  protected BUser user;
  /**
   * Each new request starts Enqueued; nothing in this class moves it on, so the status changes
   * only through setStatus.
   */
  protected BCommandStatus status = BCommandStatus.Enqueued;
}
