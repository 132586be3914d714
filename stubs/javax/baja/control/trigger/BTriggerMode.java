// Stand-in for the Niagara framework's javax.baja.control.trigger.BTriggerMode: holds only what cloudLink calls.
package javax.baja.control.trigger;

import java.time.ZonedDateTime;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

/** When a time trigger fires. */
public abstract class BTriggerMode extends BSimple
{
  /** The first firing strictly after the given time, or BAbsTime.END_OF_TIME when the mode never fires by itself. */
  public abstract BAbsTime getNextTrigger(BAbsTime after);

  /** The start of the first allowed day at or after the time, or the time itself when its day is allowed. */
  static ZonedDateTime onAllowedDay(ZonedDateTime t, BDaysOfWeekBits days)
  {
    if (days.getBits() == 0) return null;
    for (int i = 0; i < 8; ++i, t = t.toLocalDate().plusDays(1).atStartOfDay(t.getZone()))
      if (days.includes(t.getDayOfWeek().getValue() % 7)) return t;
    return null;
  }

  public static final Type TYPE = Sys.loadType(BTriggerMode.class);
}
