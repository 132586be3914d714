// Stand-in for the product's NCS platform module (not available): its clear point command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BClearPointCommand;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Params {"id": cloud id, "level": 2 to 16}: whether the level's cloud write (at 8, the override) was cleared. */
public final class BNcsClearPointCommand extends BClearPointCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    NcsCommandHandlers.PointWrite response = new NcsCommandHandlers.PointWrite(request.getConfig(), request);
    response.add(clearPoint(request.getMessageId(), NcsCommandRequest.text(params, "id"), NcsCommandRequest.number(params, "level", 0), cx));
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsClearPointCommand.class);
  @Override public Type getType() { return TYPE; }
}
