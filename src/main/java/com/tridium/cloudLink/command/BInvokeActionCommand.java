package com.tridium.cloudLink.command;

import java.util.logging.Level;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BInvokeActionCommand extends BCommand {
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BInvokeActionCommand.class);

  /**
   * Invokes the named action on the component resolved from the ord.
   * @param messageId unique id of received command
   * @throws ActionNotFoundException if the component has no action with that name
   */
  protected BValue invokeAction(String messageId, BOrd ord, String actionName, BValue argument, Context cx) throws ActionNotFoundException {
    BObject object = ord.get(Sys.getStation(), cx);
    BComponent component = (BComponent) object;
    Action action = component.getAction(actionName);
    if (action == null) {
      throw new ActionNotFoundException(String.format("Unable to locate action with name [%s] on [%s]", actionName, ord));
    } else {
      if (argument == null) {
        argument = component.getActionParameterDefault(action);
      }

      BValue result = component.invoke(action, argument, cx);
      if (actionLog.isLoggable(Level.CONFIG)) {
        actionLog.config(String.format("Message id %s: invoking %s action on %s with argument %s by %s", messageId, actionName, ord.encodeToString(), argument != null ? argument.toDebugString() : "<null>", cx.getUser().getUsername()));
      }

      return result;
    }
  }

  public static class ActionNotFoundException extends Exception {
    public ActionNotFoundException(String msg) {
      super(msg);
    }

    private static final long serialVersionUID = -5832347661719978016L;
  }
}
