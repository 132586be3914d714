// Stand-in for the product's NCS platform module (not available): a command request from the cloud.
package standin.platform;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.command.BCommand;
import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.cloudLink.msg.ICommandResponseHandler;
import com.tridium.json.JSONObject;
import java.util.Map;
import javax.baja.sys.BasicContext;

/**
 * A command the cloud sent, as JSON: {"appId": caller, "auth": JWT (none for a user mapping),
 * "messageId", "commandId", "name", "params": {...}, "priority": 0 (highest) to 255 (lowest, the
 * default), "suppressStatusResponse": false}. Executing it runs its command with the params, as
 * its signed-in user, and sends the command's response.
 */
final class NcsCommandRequest extends CommandRequest
{
  NcsCommandRequest(JSONObject json, Map<String, Object> metadata, BCommand command, BNcsCommandContainer container)
  {
    this.json = json;
    this.metadata = metadata;
    this.container = container;
    setCommand(command);
  }

  @Override public String getCaller() { return text(json, "appId"); }
  @Override public Object getAuth() { return text(json, "auth"); }
  @Override public String getMessageId() { return json.optString("messageId", ""); }
  @Override public String getCommandId() { return json.optString("commandId", ""); }
  @Override public String getCommandName() { return json.optString("name", getCommandId()); }
  @Override public String getCommandParams() { return json.opt("params") instanceof JSONObject ? json.opt("params").toString() : "{}"; }
  @Override public Map<String, Object> getMetadata() { return metadata; }
  @Override public int getPriority() { return number(json, "priority", 255); }
  @Override public boolean getSuppressStatusResponse() { return Boolean.TRUE.equals(json.opt("suppressStatusResponse")); }

  /** Runs the command as the request's user and sends its response; what the command throws goes to the channel. */
  @Override
  public void execute()
  {
    try
    {
      container.send(ICommandResponseHandler.getOperationId(), ((NcsCommand) command).run(this, new JSONObject(getCommandParams()), new BasicContext(getUser())));
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The config of the commands channel, which the responses go through. */
  BChannelConfig getConfig() { return container.config(); }

  /** The string value of the key, null when absent. */
  static String text(JSONObject o, String key) { return o.optString(key, null); }

  /** The number value of the key as an int, or the default. */
  static int number(JSONObject o, String key, int def) { return o.opt(key) instanceof Number ? ((Number) o.opt(key)).intValue() : def; }

  private final JSONObject json;
  private final Map<String, Object> metadata;
  private final BNcsCommandContainer container;
}
