// Stand-in for the product's NCS platform module (not available): its subscribe point command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BSubscribePointCommand;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Params {"id": cloud id, "subscribe": true (the default) or false}: whether the point was subscribed, or unsubscribed. */
public final class BNcsSubscribePointCommand extends BSubscribePointCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    String id = NcsCommandRequest.text(params, "id");
    NcsCommandHandlers.PointWrite response = new NcsCommandHandlers.PointWrite(request.getConfig(), request);
    response.add(Boolean.FALSE.equals(params.opt("subscribe")) ? unsubscribePoint(request.getMessageId(), id, cx) : subscribePoint(request.getMessageId(), id, cx));
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsSubscribePointCommand.class);
  @Override public Type getType() { return TYPE; }
}
