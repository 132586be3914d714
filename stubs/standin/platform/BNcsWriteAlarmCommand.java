// Stand-in for the product's NCS platform module (not available): its write alarm command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BWriteAlarmCommand;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Params {"alarmId": the alarm's uuid, "data": {"notes": text}, "appName": the calling app's name (its appId, the
 * request's caller, by default)}: {"success", "message"} under each key of the data; notes go above the alarm's
 * earlier notes, headed by the time and the app, and the alarm is routed again; other keys are refused. An alarm
 * that is not found, no data or no write on the alarm's class fails the command.
 */
public final class BNcsWriteAlarmCommand extends BWriteAlarmCommand implements NcsCommand
{
  @Override
  public synchronized ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx) throws AlarmWriteException
  {
    JSONObject results = new JSONObject();
    openSession(cx);
    try
    {
      writeAlarmData(request.getMessageId(), NcsCommandRequest.text(params, "alarmId"), request.getCaller(), params.optString("appName", request.getCaller()),
        params.opt("data") instanceof JSONObject ? (JSONObject) params.opt("data") : null, cx)
        .forEach((key, r) -> results.put(key, NcsCommandHandlers.result(r.isSuccess(), r.getMessage())));
    }
    finally
    {
      closeSession();
    }
    NcsCommandHandlers.SystemResult response = new NcsCommandHandlers.SystemResult(request.getConfig(), request);
    response.add(results);
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsWriteAlarmCommand.class);
  @Override public Type getType() { return TYPE; }
}
