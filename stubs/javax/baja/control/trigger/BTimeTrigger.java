// Stand-in for the Niagara framework's javax.baja.control.trigger.BTimeTrigger: holds only what cloudLink calls.
package javax.baja.control.trigger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Fires its fireTrigger topic at the times its trigger mode gives, while running. As the
 * executionTime of a descriptor it also posts the descriptor's execute action.
 */
public class BTimeTrigger extends BComponent
{
  public static final Property triggerMode = newProperty(0, BManualTriggerMode.DEFAULT, null);
  public static final Property lastTrigger = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property nextTrigger = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Topic fireTrigger = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BTimeTrigger.class);
  @Override public Type getType() { return TYPE; }

  public BTimeTrigger() { }
  public BTimeTrigger(BTriggerMode mode) { set(triggerMode, mode); }

  public BTriggerMode getTriggerMode() { return (BTriggerMode) get(triggerMode); }
  public BAbsTime getLastTrigger() { return (BAbsTime) get(lastTrigger); }
  public BAbsTime getNextTrigger() { return (BAbsTime) get(nextTrigger); }

  /** Moves the next firing; END_OF_TIME or NULL holds the trigger until checkTime() or a new mode. */
  public void setNextTrigger(BAbsTime t)
  {
    set(nextTrigger, t, null);
    schedule(t);
  }

  /** Fires now when the mode says a firing is due since the last one; else waits for the due time. */
  public void checkTime()
  {
    if (!isRunning()) return;
    BAbsTime due = getTriggerMode().getNextTrigger(getLastTrigger());
    if (!due.isBefore(BAbsTime.END_OF_TIME)) return;
    if (due.isAfter(Clock.time())) setNextTrigger(due);
    else fireNow();
  }

  /** Keeps a next trigger still to come (one set before the start included), else takes the mode's next. */
  @Override
  public void started()
  {
    BAbsTime now = Clock.time();
    BAbsTime next = getNextTrigger();
    if (next.isNull() || !next.isAfter(now)) next = getTriggerMode().getNextTrigger(now);
    setNextTrigger(next);
  }

  @Override
  public void stopped() { schedule(BAbsTime.NULL); }

  @Override
  public void changed(Property p, Context cx)
  {
    if (p == triggerMode && isRunning()) setNextTrigger(getTriggerMode().getNextTrigger(Clock.time()));
  }

  private synchronized void schedule(BAbsTime t)
  {
    if (future != null) future.cancel(false);
    future = null;
    if (!isRunning() || t.isNull() || !t.isBefore(BAbsTime.END_OF_TIME)) return;
    future = timer.schedule(this::fireNow, Math.max(0, t.getMillis() - Clock.millis()), TimeUnit.MILLISECONDS);
  }

  private void fireNow()
  {
    if (!isRunning()) return;
    try
    {
      BAbsTime now = Clock.time();
      set(lastTrigger, now, null);
      setNextTrigger(getTriggerMode().getNextTrigger(now));
      fire(fireTrigger, null, null);
      if (getParent() instanceof BAbstractDescriptor && getName().equals("executionTime"))
        ((BAbstractDescriptor) getParent()).post(BAbstractDescriptor.execute, null, null);
    }
    catch (RuntimeException e)
    {
      log.log(Level.WARNING, "Time trigger " + this + " failed", e);
    }
  }

  private ScheduledFuture<?> future;
  private static final Logger log = Logger.getLogger("control.trigger");
  private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread th = new Thread(r, "TimeTrigger");
    th.setDaemon(true);
    return th;
  });
}
