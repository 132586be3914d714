// Stand-in for the Niagara framework's javax.baja.job.BJob: holds only what cloudLink calls.
package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A background task run by the job service: submit() hands it over, the service calls run(),
 * which starts doRun(); the work ends the job with success(), failed() or canceled().
 */
public abstract class BJob extends BComponent
{
  public static final Property jobState = newProperty(Flags.READONLY | Flags.TRANSIENT, BJobState.unknown, null);
  public static final Property startTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Property endTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Property heartbeatTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Action cancel = newAction(0, null);

  public static final Type TYPE = Sys.loadType(BJob.class);
  @Override public Type getType() { return TYPE; }

  public BJobState getJobState() { return (BJobState) get(jobState); }
  public void setJobState(BJobState v) { set(jobState, v, null); }

  /** Hands the job to the station's job service, which runs it; the job's ord. */
  public BOrd submit(Context cx)
  {
    return ((BJobService) Sys.getService(BJobService.TYPE)).submit(this, cx);
  }

  /** Called by the job service: the job is running and doRun() starts its work. */
  public void run(Context cx)
  {
    set(startTime, Clock.time(), null);
    setJobState(BJobState.running);
    try { doRun(cx); }
    catch (Throwable e) { failed(e); }
  }

  public abstract void doRun(Context cx) throws Exception;

  public void cancel() { invoke(cancel, null, null); }

  /** Asks a running job to stop: it is canceling until its work calls canceled(). */
  public void doCancel(Context cx)
  {
    if (getJobState().isRunning()) setJobState(BJobState.canceling);
  }

  /** Running and not asked to cancel: the work goes on while its job is alive. */
  public boolean isAlive() { return getJobState() == BJobState.running; }

  public void heartbeat() { set(heartbeatTime, Clock.time(), null); }

  public void success() { complete(BJobState.success); }
  public void canceled() { complete(BJobState.canceled); }

  public void failed(Throwable cause)
  {
    log().message("Failed: " + cause);
    complete(BJobState.failed);
  }

  private void complete(BJobState state)
  {
    set(endTime, Clock.time(), null);
    setJobState(state);
  }

  public JobLog log() { return log; }

  private final JobLog log = new JobLog(getClass().getSimpleName());
}
