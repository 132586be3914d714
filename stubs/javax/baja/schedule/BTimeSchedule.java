// Stand-in for the Niagara framework's javax.baja.schedule.BTimeSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A time of each day, from start to before finish; a finish of midnight is the end of the day. */
public class BTimeSchedule extends BAbstractSchedule
{
  public static final Property start = newProperty(0, BTime.MIDNIGHT, null);
  public static final Property finish = newProperty(0, BTime.MIDNIGHT, null);

  public static final Type TYPE = Sys.loadType(BTimeSchedule.class);
  @Override public Type getType() { return TYPE; }

  public BTimeSchedule() { }
  public BTimeSchedule(BTime start, BTime finish) { setStart(start); setFinish(finish); }

  public BTime getStart() { return (BTime) get(start); }
  public void setStart(BTime v) { set(start, v, null); }
  public BTime getFinish() { return (BTime) get(finish); }
  public void setFinish(BTime v) { set(finish, v, null); }

  @Override
  boolean effectiveAt(BAbsTime at)
  {
    BTime t = BTime.make(at), s = getStart(), f = getFinish();
    if (f.equals(BTime.MIDNIGHT)) return !t.isBefore(s);
    return s.isBefore(f) ? !t.isBefore(s) && t.isBefore(f) : !t.isBefore(s) || t.isBefore(f);
  }
}
