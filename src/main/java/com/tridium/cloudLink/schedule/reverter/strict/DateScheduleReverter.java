/*
 * Rebuilds a Niagara day-matching schedule from a schedule event. It reads the event's year, then
 * its month, day-of-month, weekday and week-of-month value lists, and turns each list into an
 * enum-set schedule. The event's Niagara class string then decides which of three schedule types
 * those pieces are assembled into. The date and week-and-day types each take a fixed subset of the
 * pieces, and any class string matching neither yields a custom schedule that carries all of them.
 */
package com.tridium.cloudLink.schedule.reverter.strict;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.schedule.converter.ConverterUtils;
import com.tridium.cloudLink.schedule.converter.PropertyEncoder;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.reverter.IVEventReverter;

import java.util.List;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDayOfMonthSchedule;
import javax.baja.schedule.BMonthSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.schedule.BWeekOfMonthSchedule;
import javax.baja.schedule.BWeekdaySchedule;
import javax.baja.schedule.BYearSchedule;
import javax.baja.util.BEnumSet;

/**
 * The DateScheduleReverter class is responsible for converting
 * a {@link ScheduleVEvent} into {@link BDateSchedule}, {@link BWeekAndDaySchedule},
 * or {@link BCustomSchedule}.
 */
public class DateScheduleReverter implements IVEventReverter<ScheduleVEvent>
{
   /**
    * Converts the provided {@link ScheduleVEvent} into one of:
    * {@link BDateSchedule}, {@link BWeekAndDaySchedule}, or {@link BCustomSchedule}.
    *
    * @param vEvent The {@link ScheduleVEvent} instance to be converted.
    * @return A new {@link BDateSchedule}, {@link BWeekAndDaySchedule}, or {@link BCustomSchedule}
    *         instance representing the converted data.
    */
   @Override
   public BAbstractSchedule revert(ScheduleVEvent vEvent)
   {
      int year = PropertyEncoder.getSingleton(vEvent.getYear());
      List<Integer> months = ConverterUtils.getValues(vEvent.getMonth());
      List<Integer> days = ConverterUtils.getValues(vEvent.getDayOfMonth());
      List<Integer> dows = ConverterUtils.getValues(vEvent.getDayOfWeek());
      List<Integer> woms = ConverterUtils.getValues(vEvent.getWeekOfMonth());
      // This class string is the only input that picks the return type, and it is compared below
      // by exact string equality.
      String scheduleType = vEvent.getNiagaraClass().getValue();

      // Each list is flattened to an int array because BEnumSet.make takes ordinals, so months [1,
      // 6] become the set {1, 6}. All four sets are built before the branch so that each branch
      // can take the ones it needs.
      int[] nMonths = months.stream().mapToInt(Integer::intValue).toArray();
      BMonthSchedule monthSchedule = new BMonthSchedule();
      monthSchedule.setSet(BEnumSet.make(nMonths));

      int[] nDays = days.stream().mapToInt(Integer::intValue).toArray();
      BDayOfMonthSchedule daySchedule = new BDayOfMonthSchedule();
      daySchedule.setSet(BEnumSet.make(nDays));

      int[] nDows = dows.stream().mapToInt(Integer::intValue).toArray();
      BWeekdaySchedule weekdaySchedule = new BWeekdaySchedule();
      weekdaySchedule.setSet(BEnumSet.make(nDows));

      int[] nWoms = woms.stream().mapToInt(Integer::intValue).toArray();
      BWeekOfMonthSchedule womSchedule = new BWeekOfMonthSchedule();
      womSchedule.setSet(BEnumSet.make(nWoms));

      // A date schedule takes the year, months, days and weekdays, but no week-of-month set.
      if (CloudLinkConstants.DATE_SCHEDULE_TS.equals(scheduleType))
      {
         BDateSchedule dateSchedule = new BDateSchedule();
         dateSchedule.setYear(year);
         dateSchedule.setMonthSchedule(monthSchedule);
         dateSchedule.setDaySchedule(daySchedule);
         dateSchedule.setWeekdaySchedule(weekdaySchedule);
         return dateSchedule;
      }
      // A week-and-day schedule matches only by month, weekday and week of month; the year and
      // day-of-month values are not stored on it.
      if (CloudLinkConstants.WEEK_AND_DAY_SCHEDULE_TS.equals(scheduleType))
      {
         BWeekAndDaySchedule wndSchedule = new BWeekAndDaySchedule();
         wndSchedule.setMonths(monthSchedule);
         wndSchedule.setWeekdays(weekdaySchedule);
         wndSchedule.setWeeksOfMonth(womSchedule);
         return wndSchedule;
      }

      // This is the path for every other class string, including the custom schedule type. The
      // year is wrapped in its own year schedule, and all four enum sets are attached.
      BCustomSchedule customSchedule = new BCustomSchedule();
      BYearSchedule yearSchedule = new BYearSchedule();
      yearSchedule.setYear(year);
      customSchedule.setYear(yearSchedule);
      customSchedule.setMonths(monthSchedule);
      customSchedule.setDaysOfMonth(daySchedule);
      customSchedule.setWeekdays(weekdaySchedule);
      customSchedule.setWeeksOfMonth(womSchedule);

      return customSchedule;
   }
}
