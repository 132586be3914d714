// Stand-in for the product's NCS platform module (not available): its handlers of command registration and command responses.
package standin.platform;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.command.BReadPointCommand;
import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.cloudLink.msg.AckAlarmResult;
import com.tridium.cloudLink.msg.IAckAlarmCommandHandler;
import com.tridium.cloudLink.msg.ICommandResponseHandler;
import com.tridium.cloudLink.msg.IPointReadCommandHandler;
import com.tridium.cloudLink.msg.IPointWriteCommandHandler;
import com.tridium.cloudLink.msg.IRegisterCommandsHandler;
import com.tridium.cloudLink.msg.ISystemCommandHandler;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

/**
 * registerCommands sends {"commandIds": [...]}; commandResponse sends the answer to one command
 * request, {"messageId", "commandId", "name"} with what is added: the enqueue "code" (100, 140) or
 * the sign-in's "error", a point's read "result", a write's "success", an alarm command's "result" of
 * {"success", "message"} (a write alarm's under each key it wrote), another command's "result".
 * The cloud answers {"success": true|false}.
 */
final class NcsCommandHandlers
{
  /** The command ids of the station, for the cloud to route commands to it. */
  static final class Registration extends NcsMessageHandler<Boolean> implements IRegisterCommandsHandler
  {
    Registration(BChannelConfig config)
    {
      super(config, IRegisterCommandsHandler.getOperationId());
    }

    @Override
    public int add(String commandId)
    {
      ids.put(commandId);
      return ids.toString().length();
    }

    @Override
    protected Object data() { return new JSONObject().put("commandIds", ids); }

    @Override
    protected Boolean decode(JSONObject answer) { return Boolean.TRUE.equals(answer.opt("success")); }

    private final JSONArray ids = new JSONArray();
  }

  /** The answer to a command request: its ids, and the value added under the key. */
  abstract static class Response<T> extends NcsMessageHandler<Boolean>
  {
    Response(BChannelConfig config, CommandRequest request, String key)
    {
      super(config, ICommandResponseHandler.getOperationId());
      this.key = key;
      data.put("messageId", request.getMessageId()).put("commandId", request.getCommandId()).put("name", request.getCommandName());
    }

    /** The JSON form of an added value. */
    protected Object encode(T value) { return json(value); }

    public int add(T value)
    {
      data.put(key, value == null ? JSONObject.NULL : encode(value));
      return data.toString().length();
    }

    @Override
    protected Object data() { return data; }

    @Override
    protected Boolean decode(JSONObject answer) { return Boolean.TRUE.equals(answer.opt("success")); }

    private final String key;
    private final JSONObject data = new JSONObject();
  }

  /** The enqueue response's code, or why the request was not signed in. */
  static final class Status extends Response<Object> implements ICommandResponseHandler
  {
    Status(BChannelConfig config, CommandRequest request, String key)
    {
      super(config, request, key);
    }
  }

  /** A point's value, status and precision, null when it could not be read. */
  static final class PointRead extends Response<BReadPointCommand.StatusWrapper> implements IPointReadCommandHandler
  {
    PointRead(BChannelConfig config, CommandRequest request)
    {
      super(config, request, "result");
    }

    @Override
    protected Object encode(BReadPointCommand.StatusWrapper w)
    {
      return new JSONObject().put("value", json(w.getValue().getValueValue())).put("status", w.getValue().getStatus().encodeToString())
        .put("precision", w.getPrecision().getInt());
    }
  }

  /** Whether a write to a point was made. */
  static final class PointWrite extends Response<Boolean> implements IPointWriteCommandHandler
  {
    PointWrite(BChannelConfig config, CommandRequest request)
    {
      super(config, request, "success");
    }
  }

  /** The result of another command, already in its JSON form. */
  static final class SystemResult extends Response<Object> implements ISystemCommandHandler<Object>
  {
    SystemResult(BChannelConfig config, CommandRequest request)
    {
      super(config, request, "result");
    }
  }

  /** Whether an alarm was acknowledged, and the reason. */
  static final class AckAlarm extends Response<AckAlarmResult> implements IAckAlarmCommandHandler
  {
    AckAlarm(BChannelConfig config, CommandRequest request)
    {
      super(config, request, "result");
    }

    @Override
    protected Object encode(AckAlarmResult r) { return result(r.isSuccess(), r.getMessage()); }
  }

  /** An alarm command's outcome, {"success", "message"}. */
  static JSONObject result(boolean success, String message) { return new JSONObject().put("success", success).put("message", message); }

  private NcsCommandHandlers() { }
}
