// Stand-in for the Niagara framework's javax.baja.job.JobLog: holds only what cloudLink calls.
package javax.baja.job;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import javax.baja.util.Lexicon;

/** The messages a job gives while it runs, kept in order and logged to "job". */
public final class JobLog
{
  JobLog(String jobName) { this.jobName = jobName; }

  public void message(String text)
  {
    synchronized (items) { items.add(text); }
    log.info(() -> jobName + ": " + text);
  }

  /** The module lexicon's text for the key, with the arguments filled in. */
  public void message(String lexModule, String lexKey, Object... args)
  {
    message(Lexicon.make(lexModule).getText(lexKey, args));
  }

  @Override
  public String toString()
  {
    synchronized (items) { return String.join("\n", items); }
  }

  private final String jobName;
  private final List<String> items = new ArrayList<>();
  private static final Logger log = Logger.getLogger("job");
}
