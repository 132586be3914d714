// Stand-in for the product's NCS platform module (not available): its list points command.
package standin.platform;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BListPointsCommand;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import javax.baja.control.BControlPoint;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** No params: the licensed points with cloud ids that the user may read, [{"id", "path"}]. */
public final class BNcsListPointsCommand extends BListPointsCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    JSONArray points = new JSONArray();
    for (BControlPoint p : listPoints(request.getMessageId(), cx))
      points.put(new JSONObject().put("id", TagUtil.getCloudIdString(p).orElse("")).put("path", p.getSlotPath().toString()));
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    response.add(points);
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsListPointsCommand.class);
  @Override public Type getType() { return TYPE; }
}
