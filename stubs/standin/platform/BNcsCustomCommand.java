// Stand-in for the product's NCS platform module (not available): its custom command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BCustomCommand;
import com.tridium.json.JSONObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Params: the arguments of its custom command action, whose answer map is the result. */
public final class BNcsCustomCommand extends BCustomCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx) throws Exception
  {
    Map<String, Object> arguments = new HashMap<>();
    for (Iterator<String> keys = params.keys(); keys.hasNext(); )
    {
      String key = keys.next();
      arguments.put(key, params.opt(key));
    }
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    response.add(execute(request.getMessageId(), arguments, cx));
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsCustomCommand.class);
  @Override public Type getType() { return TYPE; }
}
