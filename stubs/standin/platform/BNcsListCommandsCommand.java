// Stand-in for the product's NCS platform module (not available): its list commands command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BCommand;
import com.tridium.cloudLink.command.BListCommandsCommand;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** No params: the commands of the container, [{"commandId", "enabled"}]. */
public final class BNcsListCommandsCommand extends BListCommandsCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    JSONArray commands = new JSONArray();
    for (BCommand c : listCommands(request.getMessageId(), cx))
      commands.put(new JSONObject().put("commandId", c.getCommandId()).put("enabled", c.getEnabled()));
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    response.add(commands);
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsListCommandsCommand.class);
  @Override public Type getType() { return TYPE; }
}
