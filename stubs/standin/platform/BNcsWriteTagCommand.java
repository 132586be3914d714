// Stand-in for the product's NCS platform module (not available): its write tag command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BWriteTagCommand;
import com.tridium.json.JSONObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Params {"id": cloud id, "namespace", "tag", "value": its string form}: whether it was done. */
public final class BNcsWriteTagCommand extends BWriteTagCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    response.add(writeTag(request.getMessageId(), NcsCommandRequest.text(params, "id"), NcsCommandRequest.text(params, "namespace"),
      NcsCommandRequest.text(params, "tag"), BString.make(params.optString("value", "")), cx));
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsWriteTagCommand.class);
  @Override public Type getType() { return TYPE; }
}
