// Stand-in for the product's NCS platform module (not available): its invoke action command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BInvokeActionCommand;
import com.tridium.cloudLink.schedule.CloudScheduleReceiveResult;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;
import com.tridium.json.JSONObject;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Params {"ord": the component's ord, "action": its name, "argument": the argument's string form, decoded by the
 * action's parameter type (none: the parameter's default)}: what the action gave, an action's future once it completes
 * (a schedule import's {"status", "messages"}); an unknown action fails the command.
 */
public final class BNcsInvokeActionCommand extends BInvokeActionCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx) throws Exception
  {
    BOrd ord = BOrd.make(NcsCommandRequest.text(params, "ord"));
    String name = NcsCommandRequest.text(params, "action");
    BValue argument = null;
    if (params.opt("argument") != null)
    {
      BComponent component = (BComponent) ord.get(Sys.getStation(), cx);
      Action action = component.getAction(name);
      BValue type = action == null ? null : component.getActionParameterDefault(action);
      String text = params.opt("argument").toString();
      argument = type instanceof BSimple ? (BValue) ((BSimple) type).decodeFromString(text) : BString.make(text);
    }
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    Object result = invokeAction(request.getMessageId(), ord, name, argument, cx);
    if (result instanceof BCompletableFutureWrapper && ((BCompletableFutureWrapper) result).getFuture().isPresent())
      result = ((BCompletableFutureWrapper) result).getFuture().get().get();
    if (result instanceof CloudScheduleReceiveResult)
    {
      CloudScheduleReceiveResult r = (CloudScheduleReceiveResult) result;
      result = new JSONObject().put("status", r.getStatus()).put("messages", NcsMessageHandler.json(r.getMessages()));
    }
    response.add(result);
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsInvokeActionCommand.class);
  @Override public Type getType() { return TYPE; }
}
