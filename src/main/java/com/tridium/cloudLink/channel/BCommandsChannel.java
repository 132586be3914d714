package com.tridium.cloudLink.channel;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.command.BCommandContainer;
import com.tridium.cloudLink.command.BCommandStatus;
import com.tridium.cloudLink.command.BNullCommandContainer;
import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.cloudLink.msg.IRegisterCommandsHandler;
import com.tridium.cloudLink.queue.BAbstractCommandQueue;
import com.tridium.cloudLink.queue.BInMemoryCommandQueue;
import com.tridium.cloudLink.security.BCloudAuthenticationScheme;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;

/**
 * BCommandsChannel
 */
@NiagaraType
/*
 Command channel used to register and process commands received from a cloud service.

 The CommandsChannel subscribes commands enqueued to it based on their priority.
 Command queues are considered higher priority based on their priority slot value.  The lower this number, the more priority.
 Each command request is submitted to it's corresponding queue by determining the command's priority and selecting the immediate lower or equal queue.

 Only a single command is processed at a time allowing higher priority commands to be processed prior to lower priority commands that can have longer execution times.

 Completion and time out messages are sent back to the cloud service based on the configuration of the command request.
*/
@NiagaraProperties
({
  @NiagaraProperty( name = "channelType", type = "BString", defaultValue = "BString.make(CLOUD_LINK_CHANNEL_COMMAND)", flags = 1, override = true),
  @NiagaraProperty( name = "commands", type = "BCommandContainer", defaultValue = "new BNullCommandContainer()"),
  @NiagaraProperty( name = "commandTimeout", type = "BRelTime", defaultValue = "BRelTime.makeMinutes(1)"),
  @NiagaraProperty(name = "defaultCommandQueue", type = "BAbstractCommandQueue", defaultValue = "new BInMemoryCommandQueue()")
})
public class BCommandsChannel
  extends BAbstractClientChannel
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "channelType"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code channelType} property.
   */
  @Generated
  public static final Property channelType = newProperty(1, BString.make("Command"), null);

////////////////////////////////////////////////////////////////
// Property "commands"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code commands} property.
   */
  @Generated
  public static final Property commands = newProperty(0, new BNullCommandContainer(), null);
  
  /**
   * Get the {@code commands} property.
   */
  @Generated
  public BCommandContainer getCommands() { return (BCommandContainer)get(commands); }
  
  /**
   * Set the {@code commands} property.
   */
  @Generated
  public void setCommands(BCommandContainer v) { set(commands, v, null); }

////////////////////////////////////////////////////////////////
// Property "commandTimeout"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code commandTimeout} property.
   */
  @Generated
  public static final Property commandTimeout = newProperty(0, BRelTime.makeMinutes(1), null);
  
  /**
   * Get the {@code commandTimeout} property.
   */
  @Generated
  public BRelTime getCommandTimeout() { return (BRelTime)get(commandTimeout); }
  
  /**
   * Set the {@code commandTimeout} property.
   */
  @Generated
  public void setCommandTimeout(BRelTime v) { set(commandTimeout, v, null); }

////////////////////////////////////////////////////////////////
// Property "defaultCommandQueue"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code defaultCommandQueue} property.
   */
  @Generated
  public static final Property defaultCommandQueue = newProperty(0, new BInMemoryCommandQueue(), null);
  
  /**
   * Get the {@code defaultCommandQueue} property.
   */
  @Generated
  public BAbstractCommandQueue getDefaultCommandQueue() { return (BAbstractCommandQueue)get(defaultCommandQueue); }
  
  /**
   * Set the {@code defaultCommandQueue} property.
   */
  @Generated
  public void setDefaultCommandQueue(BAbstractCommandQueue v) { set(defaultCommandQueue, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCommandsChannel.class);

/* ------------ End Baja Auto Generated Code ------------- */

  private boolean commandsRegistered = false;
  private static final Logger log = Logger.getLogger("cloudLink.channel.command");
  private static final String COMMAND_ERROR = "Command channel configuration";
  private ExecutorService executor;
  private ExecutorService manager;
  private BAbstractCommandQueue[] orderedQueues;

  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

  @Override
  protected final void channelStarted()
  {
    if (getConnectionService().map(BAbstractService::isFatalFault).orElse(true)) {
      return;
    }

    CloudLinkUtils.ensureAuthenticationInfrastructure();
    updatePriorityQueues();

    manager = ExecutorUtil.newSingleThreadBackgroundExecutor("cloudLink.commandManager", 1, TimeUnit.MINUTES);
    executor = ExecutorUtil.newSingleThreadBackgroundExecutor("cloudLink.commandExecutor", 1, TimeUnit.MINUTES);
  }

  @Override
  protected void fwStopped()
  {
    super.fwStopped();
    if (manager != null) {
      manager.shutdown();
    }
    if (executor != null) {
      executor.shutdown();
    }
  }

  /**
   * Update the ordered command queues when a command queue slot changes.
   */
  @SuppressWarnings("unused")
  @Override
  public void changed(Property prop, Context cx)
  {
    handleChange(prop);
  }

  @SuppressWarnings("unused")
  @Override
  public void added(Property prop, Context cx)
  {
    handleChange(prop);
  }

  @SuppressWarnings("unused")
  @Override
  public void removed(Property prop, BValue old, Context cx)
  {
    handleChange(prop);
  }


  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("CommandsChannel.icon"));
  }


  private void handleChange(Property prop)
  {
    if (!isRunning())
    {
      return;
    }

    if (prop.isDynamic())
    {
      if (prop.getType().is(BAbstractCommandQueue.TYPE))
      {
        updatePriorityQueues();
      }
    }
  }

  @Override
  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();

    if (getConnectionService().map(ConnectionService -> ConnectionService.isFatalFault()).orElse(true)) {
      return;
    }

    getCommands().setupRoutes();
    getConnectionService().ifPresent(ConnectionService -> ConnectionService.registerForConnectionServiceReady(() -> registerCommands()));
  }

  public void updatePriorityQueues()
  {
    orderedQueues = getChildren(BAbstractCommandQueue.class);
    Arrays.sort(orderedQueues, Comparator.comparingInt(BAbstractCommandQueue::getPriority));
  }

  /**
   * Enqueues the command request in the matching priority queue and schedules its execution.
   *
   * @param commandRequest the command request to enqueue
   * @return a future for the scheduled execution, or a failed future if the request could not be enqueued
   */

  public Future<?> enqueue(CommandRequest commandRequest)
  {
    int commandPrio = commandRequest.getPriority();

    BAbstractCommandQueue targetQueue = null;

    for (int lcv = orderedQueues.length - 1; lcv >= 0; lcv--)
    {
      if (orderedQueues[lcv].getPriority() <= commandPrio)
      {
        targetQueue = orderedQueues[lcv];
        break;
      }
    }

    if (targetQueue == null && orderedQueues.length > 0) {
      targetQueue = orderedQueues[0];
    }

    if (targetQueue == null || !targetQueue.enqueue(commandRequest))
    {
      getCommands().sendEnqueueResponse(commandRequest, 140);

      log.warning(() -> String.format("Unable to enqueue command: commandName=[%s], priority=[%d], commandId=[%s]", commandRequest.getCommand().getName(),
        commandPrio, commandRequest.getCommandId()));

      CompletableFuture<?> errFuture = new CompletableFuture<>();
      errFuture.completeExceptionally(new Exception("Unable to enqueue command, queue unavailable. " + commandRequest.getCommandId()));
      return errFuture;
    }

    log.finer(String.format("CommandChannel enqueued command: commandId=[%s], priority=[%d]", commandRequest.getCommandId(), targetQueue.getPriority()));

    if (!commandRequest.getSuppressStatusResponse())
    {
      log.finer(() -> String.format("CommandChannel sending enqueued response for command: commandId=[%s], timestamp=[%d]", commandRequest.getCommandId(),
        BAbsTime.now().getMillis()));
      getCommands().sendEnqueueResponse(commandRequest, 100);
    }

    log.finer(() -> String.format("CommandChannel enqueue notifying manager: commandId=[%s]", commandRequest.getCommandId()));

    
    Future<?> commandFuture = manager.submit(this::executeCommand);

    log.finer(() -> String.format("CommandChannel enqueue exiting: commandId=[%s]", commandRequest.getCommandId()));
    
    return commandFuture;
  }

  /**
   * Gets the commands registered state.
   *
   * @return the commands registered state
   */

  public boolean isCommandsRegistered()
  {
    return commandsRegistered;
  }

  private static void ensureCommandAuthenticationInfrastructure()
  {
    BAuthenticationService authService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE).as(BAuthenticationService.class);
    BAuthenticationScheme[] sAuthSchemes = authService.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class);

    if (sAuthSchemes.length == 0)
    {
      authService.getAuthenticationSchemes().add("cloudAuthenticationScheme", new BCloudAuthenticationScheme());
    }
  }

  private void executeCommand()
  {
    CommandRequest commandRequest = null;
    BAbstractCommandQueue commandQueue = null;

    for (BAbstractCommandQueue queue : orderedQueues)
    {
      commandRequest = queue.getNextToExecute();
      if (commandRequest != null) {
        commandQueue = queue;
        break;
      }
    }

    if (commandRequest == null)
    {
      log.info("executeCommand was invoked but no pending commands were found.");
      return;
    }

    final CommandRequest request = commandRequest;
    final BAbstractCommandQueue usedQueue = commandQueue;

    log.finer(() -> String.format("CommandChannel executing command: commandId=[%s], priority=[%d]", request.getCommandId(),
      usedQueue.getPriority()));

    getConnectionService().ifPresent(ConnectionService -> ConnectionService.getCloudAuditHistorySource().audit(request));


    Future<?> exec = executor.submit(request::execute);

    request.setStatus(BCommandStatus.Executing);

    CompletableFuture<Boolean> future = null;

    int reason = 110;

    try
    {
      log.finer(() -> String.format("CommandExecutor waiting for command to finish: commandId=[%s]", request.getCommandId()));

      exec.get(getCommandTimeout().getMillis(), TimeUnit.MILLISECONDS);

      log.finer(() -> String.format("CommandExecutor command finished: commandId=[%s]", request.getCommandId()));

      if(!request.getSuppressStatusResponse())
      {
        future = getCommands().sendStatusEvent(request, reason);
      }
    }
    catch (TimeoutException e)
    {
      reason = 130;

      log.info(() -> String.format("Cloud command timeout occurred: commandId=[%s]", request.getCommandId()));

      exec.cancel(true);

      future = getCommands().sendStatusEvent(request, reason);
    }
    catch (InterruptedException e)
    {
      reason = 140;

      log.warning(() -> String.format("Cloud command control thread interrupted while command was executing: commandId=[%s]", request.getCommandId()));

      exec.cancel(true);

      future = getCommands().sendStatusEvent(request, reason);

      Thread.currentThread().interrupt();
    }
    catch (ExecutionException e)
    {
      reason = 120;

      log.log(Level.WARNING, String.format("Cloud command threw an exception: commandId=[%s], messageId=[%s], exception=[%s]", request.getCommandId(),
        request.getMessageId(), e), log.isLoggable(Level.FINE) ? e : null);

      future = getCommands().sendStatusEvent(request, reason);
    }

    request.setStatus(BCommandStatus.Done);

    if (future != null)
    {
      future.whenComplete((resp,err) ->
      {
        if(err != null)
        {
          log.warning(() -> "Failed to send command completion message: commandId=[" + request.getCommandId() + ']');
        }
        else {
          if (!usedQueue.dequeue(request)) {
            log.info(() -> "Unable to find command request in expected queue: commandId=[" + request.getCommandId() + ']');
          }

          log.fine(() -> String.format("Command completion message sent successfully: commandId=[%s], timestamp=[%d]", request.getCommandId(),
            BAbsTime.now().getMillis()));
        }
      });
    }
    else
    {
      commandQueue.dequeue(request);
      log.finer(() -> "CommandExecutor command dequeued: commandId=[" + request.getCommandId() + ']');
    }

    log.finer(() -> String.format("CommandExecutor executeCommand exiting: commandId=[%s]", request.getCommandId()));
  }

  /**
   * Callback triggered to check and register all commands.
   */
  public void registerCommands()
  {
    final Set<String> commandIds = getCommands().getCommandIds();
    if (commandIds.isEmpty())
    {
      log.config("no commands found to register");
      return;
    }

    final Optional<String> error = checkChannelConfig();
    if (error.isPresent())
    {
      log.info("unable to register commands: " + error.get());
      return;
    }

    final BAbstractTransport transport = getChannelConfig().getTransport(IRegisterCommandsHandler.getOperationId());

    BAbstractCloudLinkHandlerFactory msgFactory =
      (BAbstractCloudLinkHandlerFactory) getConnectionService().orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType()).orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    final IRegisterCommandsHandler commandHandler = msgFactory.getMessageHandler(IRegisterCommandsHandler.class, getChannelConfig());

    for (String commandId : commandIds)
    {
      commandHandler.add(commandId);
    }

    CompletableFuture<Boolean> future = new CompletableFuture<>();
    future.whenComplete((resp, err) -> {
      if(err != null)
      {
        log.log(Level.INFO, "unable to register commands: ", log.isLoggable(Level.FINE) ? err : null);
      }
      else
      {
        commandsRegistered = resp;
      }
    });

    MessageWrapper<IMessage> msgWrapper = new MessageWrapper<>(commandHandler.toMessage(true),
      commandHandler.getFuture(future),
      transport.getMessageRetries());

    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      getChannelConfig().enqueueMessage(IRegisterCommandsHandler.getOperationId(), msgWrapper);
      return null;
    });

    transport.notifyPending();
  }

  private Optional<String> checkChannelConfig()
  {
    StringBuilder err = checkChannelConfigCommon(COMMAND_ERROR);
    return (err.length() > 0) ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }
}
