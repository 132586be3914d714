/*
 * Immutable record of one command event: a correlation id, a command name and an integer code,
 * fixed at construction and read back through getters.
 */
package com.tridium.cloudLink.command;

public class CommandEvent
{
  /**
   * The correlation id comes first here, ahead of the name, unlike the field order.
   */
  public CommandEvent(String correlationId, String commandName, int code)
  {
    this.commandName = commandName;
    this.correlationId = correlationId;
    eventCode = code;
  }

  public String getCommandName()
  {
    return commandName;
  }

  public String getCorrelationId()
  {
    return correlationId;
  }

  public int getEventCode()
  {
    return eventCode;
  }

  private final String commandName;
  private final String correlationId;
  private final int eventCode;
}
