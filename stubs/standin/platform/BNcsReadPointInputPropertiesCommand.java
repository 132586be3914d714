// Stand-in for the product's NCS platform module (not available): its read point input properties command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BReadPointInputPropertiesCommand;
import com.tridium.cloudLink.msg.PointInputResult;
import com.tridium.json.JSONObject;
import java.util.Map;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Params {"id": cloud id}: each level's input, {"level_1": {"value", "status", "expiration", "source"}, ..., "fallback": ...}, or null. */
public final class BNcsReadPointInputPropertiesCommand extends BReadPointInputPropertiesCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    Map<BPriorityLevel, PointInputResult> inputs = getInputProperties(request.getMessageId(), NcsCommandRequest.text(params, "id"), cx);
    JSONObject levels = new JSONObject();
    if (inputs != null)
      inputs.forEach((level, in) -> levels.put(level.getTag(), new JSONObject().put("value", NcsMessageHandler.json(in.getStatusValue().getValueValue()))
        .put("status", in.getStatusValue().getStatus().encodeToString()).put("expiration", in.getExpiration().encodeToString()).put("source", in.getSource())));
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    response.add(inputs == null ? null : levels);
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsReadPointInputPropertiesCommand.class);
  @Override public Type getType() { return TYPE; }
}
