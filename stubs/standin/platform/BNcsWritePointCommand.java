// Stand-in for the product's NCS platform module (not available): its write point command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BWritePointCommand;
import com.tridium.json.JSONObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Params {"id": cloud id, "value", "level": 2 to 16 (0, the default: the default level), "duration": milliseconds
 * (none: the default duration), "source": who writes}: whether the value was written.
 */
public final class BNcsWritePointCommand extends BWritePointCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    int duration = NcsCommandRequest.number(params, "duration", 0);
    NcsCommandHandlers.PointWrite response = new NcsCommandHandlers.PointWrite(request.getConfig(), request);
    response.add(writePoint(request.getMessageId(), NcsCommandRequest.text(params, "id"), params.opt("value"), NcsCommandRequest.number(params, "level", 0),
      duration > 0 ? BRelTime.make(duration) : null, NcsCommandRequest.text(params, "source"), cx));
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsWritePointCommand.class);
  @Override public Type getType() { return TYPE; }
}
