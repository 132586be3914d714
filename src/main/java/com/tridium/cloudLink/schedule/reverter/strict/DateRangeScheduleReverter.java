package com.tridium.cloudLink.schedule.reverter.strict;

import com.tridium.cloudLink.schedule.converter.PropertyEncoder;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.reverter.IVEventReverter;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;

/**
 * The DateRangeScheduleReverter class is responsible for converting
 * a {@link ScheduleVEvent} into a {@link BDateRangeSchedule}.
 */
public class DateRangeScheduleReverter implements IVEventReverter<ScheduleVEvent>
{
   /**
    * Converts the provided {@link ScheduleVEvent} into a {@link BDateRangeSchedule}.
    *
    * @param vEvent The {@link ScheduleVEvent} instance to be converted.
    * @return A new {@link BDateRangeSchedule} instance representing the converted data.
    */
   @Override
   public BAbstractSchedule revert(ScheduleVEvent vEvent)
   {
      // set y/m/d on a baja date schedule
      int startYear = PropertyEncoder.getSingleton(vEvent.getRangeStartYear());
      int startMonth = PropertyEncoder.getSingleton(vEvent.getRangeStartMonth());
      int startDay = PropertyEncoder.getSingleton(vEvent.getRangeStartDayOfMonth());
      // Only year, month and day are copied; unlike the effective range built in
      // WeeklyScheduleReverter, no weekday is set on either end here.
      BDateSchedule rangeStart = new BDateSchedule();
      rangeStart.setYear(startYear);
      rangeStart.setMonth(startMonth);
      rangeStart.setDay(startDay);

      int endYear = PropertyEncoder.getSingleton(vEvent.getRangeEndYear());
      int endMonth = PropertyEncoder.getSingleton(vEvent.getRangeEndMonth());
      int endDay = PropertyEncoder.getSingleton(vEvent.getRangeEndDayOfMonth());
      BDateSchedule rangeEnd = new BDateSchedule();
      rangeEnd.setYear(endYear);
      rangeEnd.setMonth(endMonth);
      rangeEnd.setDay(endDay);

      // Start and end are attached as given; nothing here checks that the end falls on or after
      // the start.
      BDateRangeSchedule schedule = new BDateRangeSchedule();
      schedule.setStart(rangeStart);
      schedule.setEnd(rangeEnd);

      return schedule;
   }
}
