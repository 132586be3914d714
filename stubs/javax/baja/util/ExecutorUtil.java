// Stand-in for the Niagara framework's javax.baja.util.ExecutorUtil: holds only what cloudLink calls.
package javax.baja.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Executors of daemon threads whose single thread ends after the keep-alive time idle. */
public final class ExecutorUtil
{
  public static ExecutorService newSingleThreadBackgroundExecutor(String name, long keepAlive, TimeUnit unit)
  {
    ThreadPoolExecutor e = new ThreadPoolExecutor(1, 1, keepAlive, unit, new LinkedBlockingQueue<>(), factory(name));
    e.allowCoreThreadTimeOut(true);
    return e;
  }

  public static ScheduledExecutorService newSingleThreadBackgroundScheduledExecutor(String name, long keepAlive, TimeUnit unit)
  {
    ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(1, factory(name));
    e.setKeepAliveTime(keepAlive, unit);
    e.allowCoreThreadTimeOut(true);
    e.setRemoveOnCancelPolicy(true);
    return e;
  }

  private static ThreadFactory factory(String name)
  {
    return r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    };
  }

  private ExecutorUtil() {}
}
