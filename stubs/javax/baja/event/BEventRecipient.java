// Stand-in for the Niagara framework's javax.baja.event.BEventRecipient: holds only what cloudLink calls.
package javax.baja.event;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A receiver of events: a child of the event service, handed each event posted to it. */
public abstract class BEventRecipient extends BComponent
{
  public static final Type TYPE = Sys.loadType(BEventRecipient.class);
  @Override public Type getType() { return TYPE; }

  public abstract void eventReceived(BEvent event);
}
