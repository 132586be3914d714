package com.tridium.cloudLink.command;

import com.tridium.sys.Nre;

import java.util.Map;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

@NiagaraType
@NiagaraProperty(
  name = "customCommand",
  type = "BCustomCommandAction",
  defaultValue = "new BNullCustomCommandAction()"
)
public abstract class BCustomCommand extends BCommand
{
  /**
   * Fetches the custom command to execute on a call to {@code execute}.
   */
//region Property "customCommand"
  @Generated
  public static final Property customCommand = newProperty(0, new BNullCustomCommandAction(), null);
  @Generated
  public BCustomCommandAction getCustomCommand() { return (BCustomCommandAction)get(customCommand); }
  @Generated
  public void setCustomCommand(BCustomCommandAction customCommand) { set(BCustomCommand.customCommand, customCommand,null); }
//endregion Property "customCommand"

  protected Map<String, Object> execute(String messageId, Map<String, Object> jsonArgs, Context cx) throws Exception
  {
    BUser user = null;
    //Check permissions
    if ((cx != null) && (cx.getUser() != null))
    {
      user = cx.getUser();
      user.check(this, BPermissions.adminInvoke);
    }
    //Execute command
    Map<String, Object> responseMap = getCustomCommand().execute(messageId, jsonArgs, cx);

    //Write audit
    Auditor auditor = Nre.auditor;
    if (auditor != null)
    {
      auditor.audit(new AuditEvent("Invoked", getSlotPath().getBody(), "runCommand", null, null, user != null ? user.getUsername() : "null user"));
    }
    //return response map
    return responseMap;
  }
//region Type
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCustomCommand.class);
//endregion Type


}
