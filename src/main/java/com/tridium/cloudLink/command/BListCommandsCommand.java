package com.tridium.cloudLink.command;

import com.tridium.cloudLink.channel.BCommandsChannel;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BListCommandsCommand extends BCommand {
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BListCommandsCommand.class);

  protected BCommand[] listCommands(String messageId, Context cx) {
    BCommandsChannel channel = getChannel();

    if (channel == null) {
      return EMPTY_COMMANDS_LIST;
    }

    return channel.getCommands().getChildren(BCommand.class);
  }

  private static final BCommand[] EMPTY_COMMANDS_LIST = new BCommand[0];
}
