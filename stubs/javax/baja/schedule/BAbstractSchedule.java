// Stand-in for the Niagara framework's javax.baja.schedule.BAbstractSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A schedule: whether it is in effect at a time, worked out from its own events and those of the
 * schedules it holds, and when that next changes. alwaysEffective puts it in effect at any time;
 * effectiveValue, a dynamic property once set, is what it gives while in effect. A change in a
 * schedule or below it, but in a hidden slot, stamps the lastModified of the control schedule at its root.
 */
public abstract class BAbstractSchedule extends BComponent
{
  public static final Property alwaysEffective = newProperty(0, false, null);

  public static final Type TYPE = Sys.loadType(BAbstractSchedule.class);

  public boolean getAlwaysEffective() { return getBoolean(alwaysEffective); }
  public void setAlwaysEffective(boolean v) { setBoolean(alwaysEffective, v, null); }

  public BStatusValue getEffectiveValue()
  {
    BValue v = get("effectiveValue");
    return v instanceof BStatusValue ? (BStatusValue) v : null;
  }

  public void setEffectiveValue(BStatusValue v)
  {
    Property p = getProperty("effectiveValue");
    if (p == null) add("effectiveValue", v);
    else set(p, v);
  }

  public boolean isEffective(BAbsTime at) { return getAlwaysEffective() || effectiveAt(at); }

  /** Whether the schedule's own events put it in effect at that time. */
  abstract boolean effectiveAt(BAbsTime at);

  /** Whether any of the schedules it holds is in effect. */
  boolean anyEffective(BAbsTime at)
  {
    for (BAbstractSchedule s : getChildren(BAbstractSchedule.class)) if (s.isEffective(at)) return true;
    return false;
  }

  /** Whether all the schedules it holds are in effect. */
  boolean allEffective(BAbsTime at)
  {
    for (BAbstractSchedule s : getChildren(BAbstractSchedule.class)) if (!s.isEffective(at)) return false;
    return true;
  }

  /**
   * The next time after at when the schedule goes in or out of effect, looking a year ahead: the
   * midnights and the starts and finishes of the time schedules below it are the candidates. Null when none.
   */
  public BAbsTime nextEvent(BAbsTime at)
  {
    boolean now = isEffective(at);
    TreeSet<BTime> times = new TreeSet<>();
    times.add(BTime.MIDNIGHT);
    for (BTimeSchedule t : timeSchedules(this, new ArrayList<>())) { times.add(t.getStart()); times.add(t.getFinish()); }
    ZonedDateTime day = at.toZoned().toLocalDate().atStartOfDay(at.toZoned().getZone());
    for (int d = 0; d <= 366; ++d, day = day.plusDays(1))
    {
      for (BTime time : times)
      {
        BAbsTime t = BAbsTime.make(day.plusNanos(time.getTimeOfDayMillis() * 1_000_000L).toInstant().toEpochMilli(), at.getTimeZone());
        if (t.isAfter(at) && isEffective(t) != now) return t;
      }
    }
    return null;
  }

  private static List<BTimeSchedule> timeSchedules(BAbstractSchedule s, List<BTimeSchedule> out)
  {
    if (s instanceof BTimeSchedule) out.add((BTimeSchedule) s);
    for (BAbstractSchedule c : s.getChildren(BAbstractSchedule.class)) timeSchedules(c, out);
    return out;
  }

  /** The outermost schedule holding this one, or this one. */
  public BAbstractSchedule getRootSchedule()
  {
    BAbstractSchedule s = this;
    while (s.getParent() instanceof BAbstractSchedule) s = (BAbstractSchedule) s.getParent();
    return s;
  }

  @Override public void changed(Property p, Context cx) { modified(p); }
  @Override public void added(Property p, Context cx) { modified(p); }
  @Override public void removed(Property p, BValue old, Context cx) { modified(p); }

  private void modified(Property p)
  {
    BAbstractSchedule root = getRootSchedule();
    if (root instanceof BControlSchedule && !p.getName().equals("lastModified") && (p.getDefaultFlags() & Flags.HIDDEN) == 0
      && (getFlags(p) & Flags.HIDDEN) == 0)
      ((BControlSchedule) root).setLastModified(BAbsTime.now());
  }
}
