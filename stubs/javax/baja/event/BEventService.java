// Stand-in for the Niagara framework's javax.baja.event.BEventService: holds only what cloudLink calls.
package javax.baja.event;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's event service: hands each event posted to it to its running child recipients. */
public class BEventService extends BAbstractService
{
  public static final Action postEvent = newAction(0, new BEvent(), null);

  public static final Type TYPE = Sys.loadType(BEventService.class);
  @Override public Type getType() { return TYPE; }

  public void postEvent(BEvent event) { invoke(postEvent, event, null); }

  public void doPostEvent(BEvent event)
  {
    if (!isOperational()) return;
    for (BEventRecipient r : getChildren(BEventRecipient.class))
    {
      if (!r.isRunning()) continue;
      try { r.eventReceived(event); }
      catch (RuntimeException e) { log.log(Level.WARNING, "Event recipient " + r.getName() + " failed", e); }
    }
  }

  private static final Logger log = Logger.getLogger("event");
}
