// Stand-in for the Niagara framework's javax.baja.sys.Clock: holds only what cloudLink calls.
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Time and tickets: actions invoked on a component after a delay, at a time, or periodically. */
public final class Clock
{
  public static long millis() { return System.currentTimeMillis(); }
  public static long ticks() { return System.nanoTime() / 1_000_000L; }
  public static BAbsTime time() { return BAbsTime.now(); }

  /** A scheduled invocation; cancel() stops it. */
  public static class Ticket
  {
    public void cancel() { if (future != null) future.cancel(false); expired = true; }
    public boolean isExpired() { return expired || future != null && future.isDone(); }
    ScheduledFuture<?> future;
    volatile boolean expired;
  }

  /** A ticket that has already run, for a field that holds no scheduled work. */
  public static final Ticket expiredTicket = new Ticket();
  static { expiredTicket.expired = true; }

  public static Ticket schedule(BComponent c, BRelTime delay, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    t.future = timer.schedule(() -> fire(c, action, arg, t, true), Math.max(0, delay.getMillis()), TimeUnit.MILLISECONDS);
    return t;
  }

  public static Ticket schedule(BComponent c, BAbsTime time, Action action, BValue arg)
  {
    return schedule(c, BRelTime.make(time.getMillis() - millis()), action, arg);
  }

  public static Ticket schedulePeriodically(BComponent c, BRelTime period, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    t.future = timer.scheduleAtFixedRate(() -> fire(c, action, arg, t, false), period.getMillis(), period.getMillis(), TimeUnit.MILLISECONDS);
    return t;
  }

  public static Ticket schedulePeriodically(BComponent c, BAbsTime first, BRelTime period, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    t.future = timer.scheduleAtFixedRate(() -> fire(c, action, arg, t, false),
      Math.max(0, first.getMillis() - millis()), period.getMillis(), TimeUnit.MILLISECONDS);
    return t;
  }

  private static void fire(BComponent c, Action action, BValue arg, Ticket t, boolean once)
  {
    if (once) t.expired = true;
    try { c.invoke(action, arg, null); }
    catch (Throwable e) { Logger.getLogger("sys.clock").log(Level.WARNING, "Ticket for " + c + "." + action, e); }
  }

  private static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
    Thread th = new Thread(r, "Clock");
    th.setDaemon(true);
    return th;
  });

  private Clock() {}
}
