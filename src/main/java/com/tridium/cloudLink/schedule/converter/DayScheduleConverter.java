/*
 * Converts a BDaySchedule by setting the calendar-level properties through
 * DefaultScheduleConverter and then merging in the events the master converter produces for each
 * BTimeSchedule child, in child order.
 */
package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BTimeSchedule;

/**
 * Converter for BDaySchedule: collects the events of its BTimeSchedule children
 */
public class DayScheduleConverter
  extends DefaultScheduleConverter
{

  public DayScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }

  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BDaySchedule;
  }

  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("DayScheduleConverter invoked on schedule of type " + schedule.getClass().getName());
    }

    super.convert(schedule, ical);

    BTimeSchedule[] kids = (BTimeSchedule[])schedule.getChildren(BTimeSchedule.class);

    // With no BTimeSchedule children, no events are added.
    for(int i=0;i<kids.length;i++)
    {
      // Each child is converted into its own fresh calendar, so no calendar-level properties set
      // during its conversion overwrite those already on ical; only the child's events are copied
      // below.
      ScheduleVCalendar ci = master.convert(kids[i], new ScheduleVCalendar());

      for(ScheduleVEvent e: ci.getScheduleEvents())
      {
        ical.addEvent(e);
      }
    }

    return ical;
  }
}
