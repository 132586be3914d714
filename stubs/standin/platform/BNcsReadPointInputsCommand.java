// Stand-in for the product's NCS platform module (not available): its read point inputs command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BCloudWriteInfo;
import com.tridium.cloudLink.command.BReadPointInputsCommand;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Params {"id": cloud id}: the point's cloud writes, [{"level", "value", "source", "expiration"}], or null. */
public final class BNcsReadPointInputsCommand extends BReadPointInputsCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    BCloudWriteInfo[] writes = getCloudWrites(request.getMessageId(), NcsCommandRequest.text(params, "id"), cx);
    JSONArray inputs = new JSONArray();
    for (int i = 0; writes != null && i < writes.length; i++)
      inputs.put(new JSONObject().put("level", writes[i].getPriority().getTag()).put("value", NcsMessageHandler.json(writes[i].getValue()))
        .put("source", writes[i].getSource()).put("expiration", writes[i].getExpiration().encodeToString()));
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    response.add(writes == null ? null : inputs);
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsReadPointInputsCommand.class);
  @Override public Type getType() { return TYPE; }
}
