// Stand-in for the product's NCS platform module (not available): its delete tag command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BDeleteTagCommand;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Params {"id": cloud id, "namespace", "tag"}: whether it was done. */
public final class BNcsDeleteTagCommand extends BDeleteTagCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    response.add(deleteTag(request.getMessageId(), NcsCommandRequest.text(params, "id"), NcsCommandRequest.text(params, "namespace"),
      NcsCommandRequest.text(params, "tag"), cx));
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsDeleteTagCommand.class);
  @Override public Type getType() { return TYPE; }
}
