package com.tridium.cloudLink.util;

import java.util.Objects;
import java.util.OptionalInt;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
  name = "jobName",
  type = "String",
  defaultValue = "Runnable Named Job",
  flags = 7
)
public class BRunnableNamedJob extends BJob
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "jobName"

  /**
   * Slot for the {@code jobName} property.
   * @see #getJobName
   * @see #setJobName
   */
  public static final Property jobName = newProperty(7, "Runnable Named Job", null);

  /**
   * Get the {@code jobName} property.
   * @see #jobName
   */
  public String getJobName() { return getString(jobName); }

  /**
   * Set the {@code jobName} property.
   * @see #jobName
   */
  public void setJobName(String v) { setString(jobName, v, null); }

  //endregion Property "jobName"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRunnableNamedJob.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  /////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////

  public BRunnableNamedJob()
  {
    this.priority = Thread.NORM_PRIORITY;
  }

  public BRunnableNamedJob(Runnable action)
  {
    this(action, Thread.NORM_PRIORITY);
  }


  public BRunnableNamedJob(Runnable action, int priority)
  {
    Objects.requireNonNull(action);
    this.action = action;
    this.priority = priority;
  }


  /////////////////////////////////////////////////////////
  // State Method Overrides
  /////////////////////////////////////////////////////////

  /**
   * Run the action on a new thread named after this job's path, and end the job
   * when the action returns or throws, unless the action has ended it.
   */
  public void doRun(Context c)
  {
    thread = new Thread(() ->
    {
      try
      {
        action.run();
        if (getJobState() == BJobState.canceling) { canceled(); }
        else if (getJobState().isRunning()) { success(); }
      }
      catch (Throwable e)
      {
        if (!getJobState().isComplete()) { failed(e); }
      }
    }, toPathString());
    thread.setPriority(priority);
    thread.start();
  }

  /**
   * If Running, cancel the Job by interrupting the
   * specified action.
   */
  public void doCancel(Context c)
  {
    if (getJobState().isRunning())
    {
      this.setJobState(BJobState.canceling);
      if (thread != null)
      {
        thread.interrupt();
      }
    }
  }

  public String toString(Context cx)
  {
    return getJobName();
  }

  /////////////////////////////////////////////////////////
  // Public Methods
  /////////////////////////////////////////////////////////

  /**
   * Get the priority of the job's thread, if it has been started.
   */
  public OptionalInt getThreadPriority()
  {
    return thread == null ? OptionalInt.empty() : OptionalInt.of(thread.getPriority());
  }

  /*---------------------------------------------------------
   INSTANCE FIELDS
   ---------------------------------------------------------*/
  protected Thread thread;
  protected Runnable action;
  private int priority;
}
