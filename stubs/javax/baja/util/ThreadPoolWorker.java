// Stand-in for the Niagara framework's javax.baja.util.ThreadPoolWorker: holds only what cloudLink calls.
package javax.baja.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.spy.SpyWriter;

/** Threads, up to a maximum, that run the Runnables of a queue. */
public class ThreadPoolWorker
{
  public ThreadPoolWorker(Queue queue) { this.queue = queue; }

  public synchronized void setMaxThreads(int max) { this.maxThreads = Math.max(1, max); }
  public synchronized boolean isRunning() { return running; }

  public synchronized void start(String name)
  {
    running = true;
    for (int i = 0; i < maxThreads; ++i)
    {
      Thread t = new Thread(this::loop, name + (maxThreads > 1 ? "-" + i : ""));
      t.setDaemon(true);
      threads.add(t);
      t.start();
    }
  }

  public synchronized void stop()
  {
    running = false;
    threads.forEach(Thread::interrupt);
    threads.clear();
  }

  private void loop()
  {
    while (isRunning())
    {
      try
      {
        Object work = queue.dequeue(1000);
        if (work instanceof Runnable) ((Runnable) work).run();
      }
      catch (InterruptedException e) { return; }
      catch (Throwable e) { Logger.getLogger("sys.worker").log(Level.WARNING, "Work failed", e); }
    }
  }

  public void spy(SpyWriter out)
  {
    out.prop("running", isRunning());
    out.prop("maxThreads", maxThreads);
    out.prop("queueSize", queue.size());
  }

  private final Queue queue;
  private final List<Thread> threads = new ArrayList<>();
  private int maxThreads = 1;
  private boolean running;
}
