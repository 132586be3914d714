// Stand-in for the Niagara framework's javax.baja.job.BJobService: holds only what cloudLink calls.
package javax.baja.job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Holds the station's jobs as its children and runs each one submitted on a thread of its own. */
public class BJobService extends BAbstractService
{
  public static final Type TYPE = Sys.loadType(BJobService.class);
  @Override public Type getType() { return TYPE; }

  public BOrd submit(BJob job, Context cx)
  {
    add("job", job, 0, cx);
    runner.execute(() -> job.run(cx));
    return job.getNavOrd();
  }

  private final ExecutorService runner = Executors.newCachedThreadPool(r -> {
    Thread th = new Thread(r, "Job");
    th.setDaemon(true);
    return th;
  });
}
