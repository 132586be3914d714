// Stand-in for the Niagara framework's javax.baja.driver.util.BAbstractDescriptor: holds only what cloudLink calls.
package javax.baja.driver.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * A task run by its execute action, when its executionTime trigger fires or on demand: it records
 * its state, the times of its last attempt, success and failure, and its fault cause, and keeps its
 * status (disabled, fault) from them. Posted executions run through postExecute.
 */
public abstract class BAbstractDescriptor extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property state = newProperty(Flags.READONLY | Flags.TRANSIENT, BDescriptorState.idle, null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property executionTime = newProperty(0, new BTimeTrigger(), null);
  public static final Property lastAttempt = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property lastSuccess = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property lastFailure = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property faultCause = newProperty(Flags.READONLY, "", null);
  public static final Action execute = newAction(Flags.ASYNC, null);

  public static final Type TYPE = Sys.loadType(BAbstractDescriptor.class);
  @Override public Type getType() { return TYPE; }

  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public BDescriptorState getState() { return (BDescriptorState) get(state); }
  public void setState(BDescriptorState v) { set(state, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  /** By name, since subclasses override the slot with their own default trigger. */
  public BTimeTrigger getExecutionTime() { return (BTimeTrigger) get("executionTime"); }
  public void setExecutionTime(BTimeTrigger v) { set("executionTime", v); }
  public void setLastAttempt(BAbsTime v) { set(lastAttempt, v, null); }
  public BAbsTime getLastSuccess() { return (BAbsTime) get(lastSuccess); }
  public void setLastSuccess(BAbsTime v) { set(lastSuccess, v, null); }
  public BAbsTime getLastFailure() { return (BAbsTime) get(lastFailure); }
  public void setLastFailure(BAbsTime v) { set(lastFailure, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public boolean isDisabled() { return getStatus().isDisabled(); }
  public boolean isFault() { return getStatus().isFault(); }
  /** Not running, or disabled. */
  public boolean isUnoperational() { return !isRunning() || isDisabled(); }

  public void execute() { invoke(execute, null, null); }

  public abstract void doExecute() throws Exception;

  /** Posting execute goes through postExecute, and does nothing while the descriptor is disabled. */
  @Override
  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action != execute) return super.post(action, arg, cx);
    if (!getEnabled()) return null;
    setState(BDescriptorState.pending);
    return postExecute(action, arg, cx);
  }

  /** Runs the posted execute on a worker thread; subclasses hand it to their own queues. */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    worker.execute(new Invocation(this, action, arg, cx));
    return null;
  }

  public void executeInProgress()
  {
    setState(BDescriptorState.inProgress);
    setLastAttempt(Clock.time());
  }

  public void executeOk()
  {
    setLastSuccess(Clock.time());
    setFaultCause("");
    setState(BDescriptorState.idle);
    updateStatus();
  }

  public void executeFail(String reason)
  {
    setLastFailure(Clock.time());
    setFaultCause(reason == null ? "" : reason);
    setState(BDescriptorState.idle);
    updateStatus();
  }

  public void executeFail(Throwable e) { executeFail(String.valueOf(e)); }

  /** Disabled while not enabled; in fault while the last failure is after the last success. */
  public void updateStatus()
  {
    int bits = getStatus().getBits();
    bits = getEnabled() ? bits & ~BStatus.DISABLED : bits | BStatus.DISABLED;
    boolean failed = !getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess());
    bits = failed ? bits | BStatus.FAULT : bits & ~BStatus.FAULT;
    if (bits != getStatus().getBits()) setStatus(BStatus.make(bits));
  }

  @Override
  public void started() throws Exception { updateStatus(); }

  @Override
  public void changed(Property p, Context cx)
  {
    if (p == enabled && isRunning()) updateStatus();
  }

  private static final ExecutorService worker = Executors.newCachedThreadPool(r -> {
    Thread th = new Thread(r, "Descriptor");
    th.setDaemon(true);
    return th;
  });
}
