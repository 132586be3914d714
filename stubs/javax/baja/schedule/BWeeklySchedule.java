// Stand-in for the Niagara framework's javax.baja.schedule.BWeeklySchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A control schedule of a week and special events, in effect within its effective date range: its
 * schedule holds the week (a daily schedule per weekday) and the special events (daily schedules of
 * their own days).
 */
public abstract class BWeeklySchedule extends BControlSchedule
{
  public static final Property effective = newProperty(0, new BDateRangeSchedule(), null);
  public static final Property schedule = newProperty(0, weekAndSpecialEvents(), null);

  public static final Type TYPE = Sys.loadType(BWeeklySchedule.class);

  private static BCompositeSchedule weekAndSpecialEvents()
  {
    BCompositeSchedule s = new BCompositeSchedule();
    s.add("week", new BWeekSchedule());
    s.add("specialEvents", new BCompositeSchedule());
    return s;
  }

  public BDateRangeSchedule getEffective() { return (BDateRangeSchedule) get(effective); }
  public void setEffective(BDateRangeSchedule v) { set(effective, v, null); }
  public BCompositeSchedule getSchedule() { return (BCompositeSchedule) get(schedule); }
  public BWeekSchedule getWeek() { return (BWeekSchedule) getSchedule().get("week"); }
  public BCompositeSchedule getSpecialEvents() { return (BCompositeSchedule) getSchedule().get("specialEvents"); }
  public BDailySchedule[] getSpecialEventsChildren() { return getSpecialEvents().getChildren(BDailySchedule.class); }

  @Override boolean effectiveAt(BAbsTime at) { return getEffective().isEffective(at) && getSchedule().isEffective(at); }
}
