// Stand-in for the product's NCS platform module (not available): its container of the commands the cloud may send.
package standin.platform;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.command.BCommand;
import com.tridium.cloudLink.command.BCommandContainer;
import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.cloudLink.msg.ICommandResponseHandler;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.security.BCloudAuthenticationScheme;
import com.tridium.cloudLink.security.BCloudCallbackHandler;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageCallback;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.json.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.LoginException;

/**
 * The commands of platformType NCS, one property each, named by its command id. A command message
 * from the cloud arrives on the connected transport of the commands channel, keyed by its command
 * id ({@link NcsCommandRequest}); it is signed in through the cloud authentication scheme, as the
 * user its JWT or its appId's user mapping gives, and queued on the channel. A request that is not
 * signed in is answered with the reason and not queued. Enqueue responses go as commandResponse,
 * status events as command events of sendEvent.
 */
public final class BNcsCommandContainer extends BCommandContainer
{
  public static final Property readPoint = newProperty(0, new BNcsReadPointCommand(), null);
  public static final Property readPointInputs = newProperty(0, new BNcsReadPointInputsCommand(), null);
  public static final Property readPointInputProperties = newProperty(0, new BNcsReadPointInputPropertiesCommand(), null);
  public static final Property subscribePoint = newProperty(0, new BNcsSubscribePointCommand(), null);
  public static final Property listPoints = newProperty(0, new BNcsListPointsCommand(), null);
  public static final Property listCommands = newProperty(0, new BNcsListCommandsCommand(), null);
  public static final Property writePoint = newProperty(0, new BNcsWritePointCommand(), null);
  public static final Property clearPoint = newProperty(0, new BNcsClearPointCommand(), null);
  public static final Property invokeAction = newProperty(0, new BNcsInvokeActionCommand(), null);
  public static final Property custom = newProperty(0, new BNcsCustomCommand(), null);
  public static final Property writeTag = newProperty(0, new BNcsWriteTagCommand(), null);
  public static final Property deleteTag = newProperty(0, new BNcsDeleteTagCommand(), null);
  public static final Property writeTagGroup = newProperty(0, new BNcsWriteTagGroupCommand(), null);
  public static final Property deleteTagGroup = newProperty(0, new BNcsDeleteTagGroupCommand(), null);
  public static final Property writeRelation = newProperty(0, new BNcsWriteRelationCommand(), null);
  public static final Property deleteRelation = newProperty(0, new BNcsDeleteRelationCommand(), null);
  public static final Property ackAlarm = newProperty(0, new BNcsAckAlarmCommand(), null);
  public static final Property writeAlarm = newProperty(0, new BNcsWriteAlarmCommand(), null);

  public static final Type TYPE = Sys.loadType(BNcsCommandContainer.class);
  @Override public Type getType() { return TYPE; }

  /** Gives each command without an id its name as its id. */
  @Override
  public void started() throws Exception
  {
    for (BCommand c : getChildren(BCommand.class))
      if (c.getCommandId().isEmpty()) c.setCommandId(c.getName());
  }

  /** Routes the messages keyed by each command id on the channel's connected transport to the container. */
  @Override
  public void setupRoutes()
  {
    BAbstractTransport transport = config().getTransport(ICommandResponseHandler.getOperationId());
    if (!(transport instanceof BAbstractConnectedTransport))
    {
      log.info("No connected transport to receive commands on: " + transport);
      return;
    }
    for (String id : getCommandIds()) ((BAbstractConnectedTransport) transport).addMessageCallback(id, route);
  }

  /** The ids of the enabled commands. */
  @Override
  public Set<String> getCommandIds()
  {
    Set<String> ids = new LinkedHashSet<>();
    for (BCommand c : getChildren(BCommand.class))
      if (c.getEnabled()) ids.add(c.getCommandId());
    return ids;
  }

  @Override
  public CompletableFuture<Boolean> sendEnqueueResponse(CommandRequest request, int statusCode)
  {
    return respond(request, "code", statusCode);
  }

  @Override
  public CompletableFuture<Boolean> sendStatusEvent(CommandRequest request, int statusCode)
  {
    NcsEventHandler events = new NcsEventHandler(config());
    events.add(new CommandEvent(request.getMessageId(), request.getCommandName(), statusCode));
    return send(ISendEventHandler.getOperationId(), events);
  }

  /** Signs the command message in and queues it, or answers why not. */
  private void received(IMessage message)
  {
    JSONObject json = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
    BCommand command = null;
    for (BCommand c : getChildren(BCommand.class))
      if (c.getEnabled() && c.getCommandId().equals(json.optString("commandId", ""))) command = c;
    NcsCommandRequest request = new NcsCommandRequest(json, message.getMetadata(), command, this);
    if (command == null)
    {
      respond(request, "error", "No command " + request.getCommandId());
      return;
    }
    try
    {
      BCloudCallbackHandler handler = new BCloudCallbackHandler();
      handler.init(request, config().getAuthenticator(ICommandResponseHandler.getOperationId()).getSystemId());
      BAuthenticationService service = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
      request.setUser(service.login(service.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class)[0], handler));
    }
    catch (LoginException e)
    {
      respond(request, "error", e.getMessage());
      return;
    }
    getChannel().enqueue(request);
  }

  /** Sends a commandResponse of the request with the value under the key. */
  private CompletableFuture<Boolean> respond(CommandRequest request, String key, Object value)
  {
    NcsCommandHandlers.Status status = new NcsCommandHandlers.Status(config(), request, key);
    status.add(value);
    return send(ICommandResponseHandler.getOperationId(), status);
  }

  /** Queues the handler's message for the operation's transport; the future gets the cloud's answer. */
  CompletableFuture<Boolean> send(String operationId, ICloudLinkMessageHandler<Boolean> handler)
  {
    BAbstractTransport transport = config().getTransport(operationId);
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    config().enqueueMessage(operationId, new MessageWrapper<>(handler.toMessage(true), handler.getFuture(future), transport.getMessageRetries()));
    transport.notifyPending();
    return future;
  }

  BChannelConfig config() { return getChannel().getChannelConfig(); }

  private final IMessageCallback route = this::received;
}
