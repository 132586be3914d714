package com.tridium.cloudLink.heartbeat;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.msg.SendHeartbeatResult;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IConnectionCallback;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

@NiagaraType
@NiagaraProperty(
  name = "reconnectAfterTimeouts",
  type = "boolean",
  defaultValue = "true",
  // Heartbeat policies reconnect after timeouts by default
  flags = 4
)
public abstract class BHeartbeatPolicy
  extends BAbstractDescriptor
  implements IConnectionCallback
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "reconnectAfterTimeouts"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code reconnectAfterTimeouts} property.
   * @see #getReconnectAfterTimeouts
   * @see #setReconnectAfterTimeouts
   */
  @Generated
  public static final Property reconnectAfterTimeouts = newProperty(4, true, null);

  /**
   * Get the {@code reconnectAfterTimeouts} property.
   * @see #reconnectAfterTimeouts
   */
  @Generated
  public boolean getReconnectAfterTimeouts() { return getBoolean(reconnectAfterTimeouts); }

  /**
   * Set the {@code reconnectAfterTimeouts} property.
   * @see #reconnectAfterTimeouts
   */
  @Generated
  public void setReconnectAfterTimeouts(boolean v) { setBoolean(reconnectAfterTimeouts, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BHeartbeatPolicy.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Framework callbacks
////////////////////////////////////////////////////////////////
  
  @Override
  public final Object fw(int x, Object arg1, Object arg2, Object arg3, Object arg4)
  {
    switch(x)
    {
      case 11: fwStarted(); break; // started
      case 12: fwStopped(); break; // stopped
    }
    return super.fw(x, arg1, arg2, arg3, arg4);
  }
  
  /**
   * Called when the parent container becomes started.
   */
  private void fwStarted()
  {
    BAbstractTransport transport = getContainer().getChannel().getChannelConfig().getTransport(getOperationId());
    if(transport instanceof BAbstractConnectedTransport)
    {
      // For connected transports, execution is deferred until a connection is made; the
      // connection callback (onConnect) then triggers the policy.
      getExecutionTime().setNextTrigger(BAbsTime.END_OF_TIME);
      ((BAbstractConnectedTransport)transport).addConnectionCallback(this);
    }
  }
  
  private void fwStopped()
  {
    // Clear the cached container so it is looked up again after a restart
    container = null;
  }
  
  /////////////////////////////////////////////////////////////////////////
  // IConnectionCallback
  /////////////////////////////////////////////////////////////////////////
  
  @Override
  public void onConnect()
  {
    // Only check the execution time once the station is at steady state. While the next trigger
    // is END_OF_TIME, this runs the policy for the first time.
    if(Sys.atSteadyState())
    {
      getExecutionTime().checkTime();
    }
  }
  
  @Override
  public void onDisconnect() { }
  
  /////////////////////////////////////////////////////////////////////////
  // Policy logic
  /////////////////////////////////////////////////////////////////////////
  
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    getParent().as(BHeartbeatPolicyContainer.class).getAsyncWorkQueue().enqueue(
      new Invocation(this, action, arg, cx)
    );
    return null;
  }

  public void updateStatus()
  {
    if (!isRunning())
    {
      return;
    }

    int newStatus = getStatus().getBits();
    BHeartbeatChannel channel = getContainer().getChannel();
    if (getEnabled() && (channel == null || !channel.getStatus().isDisabled()))
    {
      newStatus &= ~BStatus.DISABLED;
    }
    else
    {
      newStatus |= BStatus.DISABLED;
    }

    if (channel == null || (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess())))
    {
      // If last failure (if it is non-null) is after last success, set the fault bit
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }

    if (newStatus == getStatus().getBits())
    {
      // no status change
      return;
    }
    setStatus(BStatus.make(newStatus));
  }

  @Override
  public void executeOk()
  {
    setFaultCause("");
    setLastSuccess(Clock.time());
    setState(BDescriptorState.idle);
    // A successful execution resets the timeout count
    timeoutCount = 0;
    updateStatus();
  }

  @Override
  public final void executeFail(String reason)
  {
    if (reason == null)
    {
      reason = "";
    }
    setLastFailure(Clock.time());
    setFaultCause(reason);
    setState(BDescriptorState.idle);
    updateStatus();
  }

  public void doExecute()
  {
    CompletableFuture<SendHeartbeatResult> future = null;
    long timeout = getTimeoutSec();
    try
    {
      future = getContainer().getChannel().heartbeat(this);
      // wait around to determine the result of the heartbeat
      SendHeartbeatResult result = future.get(timeout, TimeUnit.SECONDS);
      if(result.isSuccess())
      {
        handleResults(result);
        executeOk();
      }
      else
      {
        executeFail(String.format("%s task failed", getPolicyName()));
      }
    }
    catch(ExecutionException exExcept)
    {
      Throwable cause = exExcept.getCause();
      log.log(Level.INFO, log.isLoggable(Level.FINEST) ? cause : null,
        () -> String.format("%s send task failed with exception ", getPolicyName()));
      executeFail(exExcept.getLocalizedMessage());
    }
    catch(InterruptedException interExcept)
    {
      log.warning(() -> String.format("%s send task was interrupted", getPolicyName()));
      executeFail(String.format("%s send task was interrupted", getPolicyName()));
    }
    catch(TimeoutException ex)
    {
      log.warning(() -> String.format("%s send task timed out, no response after %s seconds", getPolicyName(), timeout));
      future.cancel(true);

      if (getReconnectAfterTimeouts())
      {
        timeoutCount++;
        BHeartbeatChannel channel = getContainer().getChannel();
        if (timeoutCount > channel.getTimeoutThreshold())
        {
          BAbstractTransport transport = channel.getChannelConfig().getTransport(getOperationId());

          // Only transports whose connection is initiated from this side can be reconnected
          if(transport instanceof BAbstractConnectedTransport)
          {
            log.fine(() -> String.format("exceeded threshold for %s timeouts, reconnecting transport", getPolicyName()));
            ((BAbstractConnectedTransport)transport).reconnect();
            timeoutCount = 0;
            reconnectCount++;
            reconnectTime = BAbsTime.now().getMillis();
          }
        }
      }
      executeFail(String.format("%s send task timed out", getPolicyName()));
    }
    catch (Exception except)
    {
      log.log(Level.WARNING, log.isLoggable(Level.FINEST) ? except : null,
        () -> String.format("%s send task failed: %s", getPolicyName(), except));
      executeFail(except.getLocalizedMessage());
    }
  }

  protected long getTimeoutSec()
  {
    if(getExecutionTime().getNextTrigger().equals(BAbsTime.END_OF_TIME))
    {
      // No execution is scheduled yet (first execution after a connection), use a fixed timeout
      return FOUR_MINUTES_IN_SECONDS;
    }
    else
    {
      // Timeout will be three quarters of the configured time until the following execution
      return (getExecutionTime().getNextTrigger().getMillis() - BAbsTime.now().getMillis()) / 4000L * 3L;
    }
  }

  protected String getPolicyName()
  {
    return getType().getTypeName();
  }

  public ISendHeartbeatHandler getMessageHandler(BAbstractCloudLinkHandlerFactory msgFactory, BChannelConfig config)
  {
    return msgFactory.getMessageHandler(ISendHeartbeatHandler.class, config);
  }

  public abstract Map<String, Object> getPayloadProperties();

  /**
   * Subclasses must provide the logger to use for logging status messages
   */
  protected abstract Logger getLogger();

  /**
   * Implementations should return a valid operation Id. By default the
   * operation ID returned will be from ISendHeartbeatHandler
   */
  public String getOperationId()
  {
    return ISendHeartbeatHandler.getOperationId();
  }

  /**
   * Subclasses may override this method to perform additional work on the result of the send heartbeat.
   */
  public void handleResults(SendHeartbeatResult result) { }

  public final BHeartbeatPolicyContainer getContainer()
  {
    if(container == null)
    {
      container = (BHeartbeatPolicyContainer)getParent();
    }
    if(container == null)
    {
      throw new IllegalStateException("getContainer() called on unmounted policy object");
    }
    return container;
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("Heartbeat Policy");
    out.prop("Timeout seconds", getTimeoutSec());
    if (getReconnectAfterTimeouts())
    {
      out.prop("Timeout count", timeoutCount);
      out.prop("Timeout threshold", getContainer().getChannel().getTimeoutThreshold());
      out.prop("Timeout based reconnect attempts", reconnectCount);
      out.prop("Last reconnect attempt time", BAbsTime.make(reconnectTime).encodeToString());
    }
    out.endProps();
    super.spy(out);
  }

  protected static final Logger log = Logger.getLogger("cloudLink.channel.heartbeat");
  
  protected static final long FOUR_MINUTES_IN_SECONDS = 240L;

  private BHeartbeatPolicyContainer container;
  private int timeoutCount;
  private int reconnectCount;
  private long reconnectTime;
}
