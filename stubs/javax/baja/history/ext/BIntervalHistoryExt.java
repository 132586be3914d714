// Stand-in for the Niagara framework's interval history extensions (history:*IntervalHistoryExt).
package javax.baja.history.ext;

import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Collects a record of the point's out every interval. */
public class BIntervalHistoryExt extends BHistoryExt
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(15), null);
  public static final Action collect = newAction(Flags.HIDDEN, null);

  public static final Type TYPE = Sys.loadType(BIntervalHistoryExt.class);
  @Override public Type getType() { return TYPE; }

  public BRelTime getInterval() { return (BRelTime) get(interval); }

  public void doCollect()
  {
    if (getParentPoint() != null) collect(getParentPoint().getOutStatusValue());
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    schedule();
  }

  @Override
  public void stopped() throws Exception
  {
    if (ticket != null) ticket.cancel();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == interval && isRunning()) schedule();
  }

  private void schedule()
  {
    if (ticket != null) ticket.cancel();
    ticket = getInterval().getMillis() > 0 ? Clock.schedulePeriodically(this, getInterval(), collect, null) : null;
  }

  private Clock.Ticket ticket;
}
