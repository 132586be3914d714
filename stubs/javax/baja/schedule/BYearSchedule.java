// Stand-in for the Niagara framework's javax.baja.schedule.BYearSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A year; -1 takes any year. */
public class BYearSchedule extends BAbstractSchedule
{
  public static final Property year = newProperty(0, -1, null);

  public static final Type TYPE = Sys.loadType(BYearSchedule.class);
  @Override public Type getType() { return TYPE; }

  public int getYear() { return getInt(year); }
  public void setYear(int v) { setInt(year, v, null); }

  @Override boolean effectiveAt(BAbsTime at) { return getYear() < 0 || getYear() == at.getYear(); }
}
