package com.tridium.cloudLink.command;

import java.util.Map;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
  name = "commandName", type = "BString", defaultValue = "BString.DEFAULT",
  flags = Flags.READONLY
)
public abstract class BCustomCommandAction extends BComponent
{
  /***** PROPERTIES *****/
//region Property "commandName"
  @Generated
  public static final Property commandName = newProperty(Flags.READONLY, BString.DEFAULT, null);
  @Generated
  public String getCommandName() { return getString(commandName); }
  @Generated
  public void setCommandName(String commandName) { setString(BCustomCommandAction.commandName, commandName, null); }
//endregion Property "commandName"

  public abstract Map<String, Object> execute(String messageId, Map<String, Object> arguments, Context cx) throws Exception;

//region Type
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCustomCommandAction.class);
//endregion Type
}
