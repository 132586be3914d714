// Stand-in for the product's NCS platform module (not available): its read point command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BReadPointCommand;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Params {"id": cloud id}: the point's value, status and precision, or null. */
public final class BNcsReadPointCommand extends BReadPointCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    NcsCommandHandlers.PointRead response = new NcsCommandHandlers.PointRead(request.getConfig(), request);
    response.add(readPoint(request.getMessageId(), NcsCommandRequest.text(params, "id"), cx));
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsReadPointCommand.class);
  @Override public Type getType() { return TYPE; }
}
