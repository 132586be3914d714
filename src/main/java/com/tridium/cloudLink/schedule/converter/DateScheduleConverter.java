package com.tridium.cloudLink.schedule.converter;

import biweekly.property.RawProperty;

import com.tridium.cloudLink.schedule.plugin.DayOfMonth;
import com.tridium.cloudLink.schedule.plugin.DayOfWeek;
import com.tridium.cloudLink.schedule.plugin.Month;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.plugin.Year;

import java.io.IOException;
import java.util.Collections;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.sys.BasicContext;

/**
 * DateScheduleConverter
 *
 *
 */
public class DateScheduleConverter extends DefaultScheduleConverter
{
  /**
   * Ctor
   *
   * @param masterConverter A reference to the master convertor to enable full schedule
   * export.
   */
  public DateScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }


  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BDateSchedule;
  }


  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
      throws IOException
  {
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("DateScheduleConverter invoked on schedule of type " +
          schedule.getClass().getName());
    }

    super.convert(schedule, ical);

    final ScheduleVEvent dateEvent = new ScheduleVEvent();

    ConverterUtils.assignUid(schedule, dateEvent);

    // Only children that are schedules are read. Other children do not contribute.
    final BAbstractSchedule[] kids = (BAbstractSchedule[])schedule.getChildren(BAbstractSchedule.class);

    // Day of month and day of week start as empty lists, so they are present even when no child
    // sets them. Year and month have no default and may stay null.
    dateEvent.setDayOfMonth(new DayOfMonth(Collections.emptyList()));
    dateEvent.setDayOfWeek(new DayOfWeek(Collections.emptyList()));

    for(int i = 0; i < kids.length; i++)
    {
      final ScheduleVCalendar ci = master.convert(kids[i], new ScheduleVCalendar());

      for(ScheduleVEvent e : ci.getScheduleEvents())
      {
        // Experimental properties of every child are appended. Adding the same name again keeps
        // both copies rather than replacing.
        for(RawProperty prop : e.getExperimentalProperties())
        {
          dateEvent.addExperimentalProperty(prop.getName(), prop.getValue());
        }
        // A field is overwritten only when a child sets it. With duplicates, the last child wins.
        if(e.getYear() != null)
        {
          dateEvent.setYear(new Year(e.getYear()));
        }
        if(e.getMonth() != null)
        {
          dateEvent.setMonth(new Month(e.getMonth()));
        }
        if(e.getDayOfMonth() != null)
        {
          dateEvent.setDayOfMonth(new DayOfMonth(e.getDayOfMonth()));
        }
        if(e.getDayOfWeek() != null)
        {
          dateEvent.setDayOfWeek(new DayOfWeek(e.getDayOfWeek()));
        }
      }
    }
    dateEvent.setSummary(schedule.getDisplayName(new BasicContext()));
    // The description holds the simple class name, e.g. "BDateSchedule".
    dateEvent.setDescription(schedule.getClass().getSimpleName());
    ical.addEvent(dateEvent);
    return ical;
  }
}
