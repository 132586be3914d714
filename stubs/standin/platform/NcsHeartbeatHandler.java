// Stand-in for the product's NCS platform module (not available): its handler of heartbeats, health status and system info.
package standin.platform;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.ISendHealthStatusHandler;
import com.tridium.cloudLink.msg.ISendSystemInfoHandler;
import com.tridium.cloudLink.msg.SendHealthStatusResult;
import com.tridium.cloudLink.msg.SendHeartbeatResult;
import com.tridium.cloudLink.msg.SendSystemInfoResult;
import com.tridium.json.JSONObject;
import java.util.Map;

/**
 * Sends the payload properties of a heartbeat policy (for the operation it was made for) and
 * decodes the cloud's answer {"success": true|false, "result": ...}.
 */
final class NcsHeartbeatHandler extends NcsMessageHandler<SendHeartbeatResult>
  implements ISendHealthStatusHandler, ISendSystemInfoHandler
{
  NcsHeartbeatHandler(BChannelConfig config, String operationId)
  {
    super(config, operationId);
  }

  /** Adds the properties; gives the size of the payload so far, in characters. */
  @Override
  public int add(Map<String, Object> properties)
  {
    properties.forEach((k, v) -> payload.put(k, json(v)));
    return payload.toString().length();
  }

  @Override
  protected Object data() { return payload; }

  @Override
  protected SendHeartbeatResult decode(JSONObject answer)
  {
    return new Result(Boolean.TRUE.equals(answer.opt("success")), answer.opt("result"));
  }

  /** The answer to a heartbeat, health status or system info message. */
  static final class Result implements SendHealthStatusResult, SendSystemInfoResult
  {
    Result(boolean success, Object result)
    {
      this.success = success;
      this.result = result;
    }

    @Override public boolean isSuccess() { return success; }
    @Override public Object getResult() { return result; }
    @Override public String toString() { return "success " + success + ", result " + result; }

    private final boolean success;
    private final Object result;
  }

  private final JSONObject payload = new JSONObject();
}
