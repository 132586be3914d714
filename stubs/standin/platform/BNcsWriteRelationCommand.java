// Stand-in for the product's NCS platform module (not available): its write relation command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BWriteRelationCommand;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Params {"source": cloud id, "target": cloud id, "namespace", "relation"}: whether it was done. */
public final class BNcsWriteRelationCommand extends BWriteRelationCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    response.add(writeRelation(request.getMessageId(), NcsCommandRequest.text(params, "source"), NcsCommandRequest.text(params, "target"),
      NcsCommandRequest.text(params, "namespace"), NcsCommandRequest.text(params, "relation"), cx));
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsWriteRelationCommand.class);
  @Override public Type getType() { return TYPE; }
}
