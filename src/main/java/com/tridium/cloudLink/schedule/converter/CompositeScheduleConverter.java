/*
 * Converts a composite schedule. The default parent fills the supplied calendar first; then each
 * child schedule is converted through the master converter into a fresh calendar, and the child's
 * events are merged into the supplied one.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.sys.BasicContext;

/**
 * CompositeScheduleConverter - BCompositeScheduleConverter
 *
 */
public class CompositeScheduleConverter extends DefaultScheduleConverter
{
  /**
   * Ctor
   *
   * @param masterConverter A reference to the master convertor to enable full schedule
   * export.
   */
  public CompositeScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }


  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BCompositeSchedule;
  }


  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
      throws IOException
  {
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("CompositeScheduleConverter invoked on schedule " +
          "of type " + schedule.getClass().getName());
    }

    super.convert(schedule, ical);

    final BCompositeSchedule cs = (BCompositeSchedule)schedule;
    final BAbstractSchedule[] kids = cs.getSchedules();

    for(int i = 0; i < kids.length; i++)
    {
      final ScheduleVCalendar ci = master.convert(kids[i], new ScheduleVCalendar());

      for(ScheduleVEvent e : ci.getScheduleEvents())
      {
        // Each merged event's summary is replaced with the composite's display name, so all child
        // events read the same. With no children, this loop adds no events.
        e.setSummary(schedule.getDisplayName(new BasicContext()));
        ical.addEvent(e);
      }
    }
    return ical;
  }
}
