// Stand-in for the product's NCS platform module (not available): its ack alarm command.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.BAckAlarmCommand;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Params {"alarmId": the alarm's uuid, "appName": the calling app's name (its appId, the request's caller, by default)},
 * or {"sourceId": the cloud id of a point (or the ord of an alarm source)}, whose first open alarm is acknowledged:
 * {"success", "message"}.
 */
public final class BNcsAckAlarmCommand extends BAckAlarmCommand implements NcsCommand
{
  @Override
  public ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx)
  {
    String alarmId = NcsCommandRequest.text(params, "alarmId");
    NcsCommandHandlers.AckAlarm response = new NcsCommandHandlers.AckAlarm(request.getConfig(), request);
    response.add(alarmId != null
      ? acknowledgeAlarm(request.getMessageId(), alarmId, request.getCaller(), params.optString("appName", request.getCaller()), cx)
      : acknowledgeAlarmSource(request.getMessageId(), params.optString("sourceId", ""), cx));
    return response;
  }

  public static final Type TYPE = Sys.loadType(BNcsAckAlarmCommand.class);
  @Override public Type getType() { return TYPE; }
}
