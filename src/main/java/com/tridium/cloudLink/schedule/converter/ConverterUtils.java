package com.tridium.cloudLink.schedule.converter;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

import biweekly.component.VEvent;
import biweekly.property.DateEnd;
import biweekly.property.DateStart;
import biweekly.property.RecurrenceRule;
import biweekly.util.ByDay;
import biweekly.util.DayOfWeek;
import biweekly.util.Frequency;
import biweekly.util.ICalDate;
import biweekly.util.Recurrence;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.schedule.plugin.IntervalProperty;
import com.tridium.cloudLink.schedule.plugin.NiagaraClass;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.util.CompUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.baja.data.BIDataValue;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;

/**
 * Static helpers that convert between Niagara schedule values and iCalendar events and rules.
 * Niagara months are 0-based and iCal months are 1-based; weekdays are 0 = Sunday in both.
 */
public final class ConverterUtils
{
   private ConverterUtils() {}

   /**
    * Extracts a date from a ScheduleVEvent. Any missing date component is replaced by the relevant epoch value (e.g. Jan for month).
    *
    * @param event the schedule VEvent
    * @param isStartDate value of true indicates that the missing date components should be filled as a start date; otherwise as an end
    *                    date.
    * @return an Optional Date; empty if a date cannot be determined.
    */
   public static Optional<Date> extractDate(ScheduleVEvent event, boolean isStartDate)
   {
      Optional<Date> date = Optional.empty();
      //get date components
      List<Integer> years = event.getYear() != null && event.getYear().getValues() != null
                            ? event.getYear().getValues() : Collections.emptyList();
      List<Integer> months = event.getMonth() != null && event.getMonth().getValues() != null
                             ? event.getMonth().getValues() : Collections.emptyList();
      List<Integer> days = event.getDayOfMonth() != null && event.getDayOfMonth().getValues() != null
                           ? event.getDayOfMonth().getValues() : Collections.emptyList();
      List<Integer> weekDays = event.getDayOfWeek() != null && event.getDayOfWeek().getValues() != null
                               ? event.getDayOfWeek().getValues() : Collections.emptyList();
      List<Integer> weekOfMonth = event.getWeekOfMonth() != null && event.getWeekOfMonth().getValues() != null
                                  ? event.getWeekOfMonth().getValues() : Collections.emptyList();
      // A year list holding only -1 means any year, and on its own it does not make the event
      // dated. Any month, day or weekday value does.
      if ((!years.isEmpty() && !years.get(0).equals(-1)) || !months.isEmpty() || !days.isEmpty() || !weekDays.isEmpty())
      {
         try
         {
            // Only the first year is used. Month and day take the earliest value for a start and
            // the latest for an end, or -1 when the list is empty.
            int year = years.isEmpty() ? -1 : years.get(0);
            int month = isStartDate ? getMin(months) : getMax(months);
            int day = isStartDate ? getMin(days) : getMax(days);
            if (isStartDate)
            {
               // Months are 0-based as in Calendar, so 0 is January.
               month = month == -1 ? 0 : month;
               day = day == -1 ? 1 : day;
               year = (year == -1) ? getCurrentYear() : year;
            }
            else
            {
               year = (year == -1) ? getCurrentYear() : year;
               if (month == -1)
               {
                  month = 11;  // latest month
               }
               if (day == -1)
               {
                  // This is the last real day of the chosen month, e.g. 28 for February 2023 and
                  // 29 for February 2024.
                  Calendar calendar = Calendar.getInstance();
                  calendar.set(year, month, 1, 0, 0, 0);
                  day = calendar.getActualMaximum(Calendar.DATE);
               }
            }
            // Values 32 to 35 are markers for last day, last seven days, odd days and even days,
            // not real days.
            if (day >= NIAGARA_LAST_DAY && day <= NIAGARA_EVEN_DAYS)
            {
               day = resolveDayMarker(day, year, month, isStartDate);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, 0, 0, 0);
            if (!weekDays.isEmpty())
            {
               handleWeekDays(months, weekDays, days, weekOfMonth, year, month, day, calendar);
            }
            else
            {
               calendar.set(DAY_OF_MONTH, day);
            }
            // Calendar.set with date and time fields keeps the milliseconds of the current
            // instant. Clearing them makes two equal dates compare equal.
            calendar.set(MILLISECOND, 0);
            date = Optional.of(calendar.getTime());
         }
         catch (NumberFormatException ex)
         {
            // The stack trace is attached only when FINE logging is enabled.
            log.log(Level.INFO, log.isLoggable(Level.FINE) ? ex : null, () -> "Error converting date time components.");
         }
         return date;
      }
      // With no date parts, a start falls back to DEFAULT_START_DATE and an end stays empty, so
      // the range is not clipped at its end.
      return isStartDate ? Optional.of(DEFAULT_START_DATE) : date;
   }

   /**
    * Turns a Niagara day marker into a real day of the given month. For February 2024 (29 days):
    * last day gives 29; last seven days gives 23 as a start and 29 as an end; odd days give 1 and
    * 29; even days give 2 and 28.
    */
   private static int resolveDayMarker(int day, int year, int month, boolean isStartDate)
   {
      Calendar calendar = Calendar.getInstance();
      calendar.set(year, month, 1, 0, 0, 0);
      int lastDay = calendar.getActualMaximum(Calendar.DATE);
      if (day == NIAGARA_LAST_DAY)
      {
         return lastDay;
      }
      if (day == NIAGARA_LAST_SEVEN_DAYS)
      {
         return isStartDate ? lastDay - 6 : lastDay;
      }
      if (day == NIAGARA_ODD_DAYS)
      {
         return isStartDate ? 1 : (lastDay % 2 != 0 ? lastDay : lastDay - 1);
      }
      // Only the even-days marker reaches this point, because the caller passes values 32 to 35
      // only.
      return isStartDate ? 2 : (lastDay % 2 == 0 ? lastDay : lastDay - 1);
   }

   /**
    * Moves the calendar, already set to year, month and day, onto a date that also meets the
    * weekday rule. The month argument is 0-based, as in Calendar.
    */
   private static void handleWeekDays(List<Integer> months, List<Integer> weekDays, List<Integer> days, List<Integer> weekOfMonth,
      int year, int month, int day, Calendar calendar)
   {
      // Only the first weekday value is used.
      int weekday = weekDays.get(0);
      //  extract date from weekday and week of month
      if (days.isEmpty())
      {
         if (!weekOfMonth.isEmpty()) // get nth weekday of month
         {
            // After the conversions below, 13, 14 and 15 become 3, 2 and 1; 7 to 12 become 1 to 6;
            // and 6 becomes 5. The search loop then always counts whole weeks from the start of
            // the month.
            int weekNum = weekOfMonth.get(0);
            if (weekNum > 12)  // handle "last n days of month"
            {
               weekNum = 16 - weekNum; // convert "last" to number, "last day" -> "1st": 16 - 15 -> 1
            }
            else if (weekNum > 6)
            {
               log.log(Level.FINE, "Special Niagara week-of-month value ({}) is not supported by iCal.", weekNum);
               // Handle WeekOfMonth above one full-week of days
               weekNum -= 6;  // e.g First, converted to 1st week of the month.
            }
            if (weekNum == 6)   // convert last seven group's number to last-group number: 6 is last -> 7th to last day of month.
            {
               log.log(Level.FINE, "Special Niagara week-of-month value ({}) converted to iCal last week.", weekNum);
               weekNum--;
            }

            //reset to first day of month and increment until we match weekday and week-of-month
            do
            {
               calendar.set(DAY_OF_MONTH, 1);
               int firstDayOfMonth = calendar.get(DAY_OF_WEEK) - 1;  // shift to 0 = Sun .. 6 = Sat
               int daysToAdd;
               if (weekNum == 1)
               {
                  // This is the number of days from the 1st to the first matching weekday.
                  // Example: a month starting on Wednesday (3) with a Monday (1) target gives (1 -
                  // 3 + 7) % 7 = 5, which is the 6th. For the second week, 7 more days are added,
                  // giving the 13th.
                  daysToAdd = (weekday - firstDayOfMonth + 7) % 7;
               }
               else
               {
                  daysToAdd = (weekNum - 1) * 7 + (weekday - firstDayOfMonth + 7) % 7;
               }
               calendar.add(DAY_OF_MONTH, daysToAdd);
               // If the nth weekday ran past the end of the month, the same month of the following
               // year is tried instead. The loop ends only once that month holds the requested
               // occurrence, for example a fifth Monday.
               if (calendar.get(MONTH) == month)
               {
                  break;
               }
               calendar.add(YEAR, 1);
               calendar.set(MONTH, month);
            } while (true);
         }
         else // get next weekday
         {
            // This counts forward from the date already set on the calendar to the first day that
            // falls on the requested weekday. It adds zero days when that date already matches.
            int firstWeekdayOfMonth = calendar.get(DAY_OF_WEEK);
            int firstDayOfMonthAdjusted = firstWeekdayOfMonth - 1;  // iCal days: Sunday = 0, Saturday = 6
            int daysToAdd = (weekday - firstDayOfMonthAdjusted + 7) % 7;
            calendar.add(DAY_OF_MONTH, daysToAdd);
         }
      }
      else if (!months.isEmpty()) // find the next year for weekday = day and month = month (next Feb 29th)
      {
         boolean dateSet = false;
         // Steps one year at a time until this day and month fall on the requested weekday.
         while (!dateSet)
         {
            calendar.set(YEAR, calendar.get(YEAR));
            calendar.set(MONTH, month);
            calendar.set(DAY_OF_MONTH, day);
            int currentWeekday = calendar.get(DAY_OF_WEEK) - 1;

            if (currentWeekday == weekday)
            {
               dateSet = true;
            }
            else
            {
               calendar.add(YEAR, 1);
            }
         }
      }
      else if (year != -1) // get month for next weekday and day with given year
      {
         boolean dateSet = false;
         // Steps one month at a time within the given year until this day of the month falls on
         // the requested weekday.
         while (!dateSet)
         {
            calendar.set(YEAR, year);
            calendar.set(MONTH, calendar.get(MONTH));
            calendar.set(DAY_OF_MONTH, day);
            int currentWeekday = calendar.get(DAY_OF_WEEK) - 1;
            if (currentWeekday == weekday)
            {
               dateSet = true;
            }
            else
            {
               calendar.add(MONTH, 1);
            }
         }
      }
   }

   public enum ScheduleType
   {
      CUSTOM,
      DATE,
      DATE_RANGE,
      REFERENCE,
      WEEK_AND_DAY,
      WEEKDAY,
      WEEKLY
   }

   /**
    * Maps on the Niagara type name. Any other schedule type throws IllegalArgumentException.
    */
   public static ScheduleType getScheduleType(BAbstractSchedule schedule)
   {
      switch (schedule.getType().getTypeName())
      {
         case "DateSchedule":
            return ScheduleType.DATE;
         case "DateRangeSchedule":
            return ScheduleType.DATE_RANGE;
         case "WeekAndDaySchedule":
            return ScheduleType.WEEK_AND_DAY;
         case "WeekSchedule":
            return ScheduleType.WEEKLY;
         case "WeekdaySchedule":
            return ScheduleType.WEEKDAY;
         case "ScheduleReference":
            return ScheduleType.REFERENCE;
         case "CustomSchedule":
            return ScheduleType.CUSTOM;
         default:
            throw new IllegalArgumentException("unexpected schedule type: " + schedule.getType().getTypeName());
      }
   }

   /**
    * Creates a simple recurrence rule based on name and other associated items.
    *
    * @param eventsCal the calendar with its events
    * @param name      the name of the associated item
    * @param eventType the schedule event type
    * @return a new recurrence rule or empty as a default.
    */

   public static Optional<RecurrenceRule> makeRecurrenceRule(ScheduleVCalendar eventsCal, String name, ScheduleType eventType)
   {
      Recurrence.Builder recBuilder = makeRecurrenceBuilder(eventsCal, name, eventType);
      return Optional.ofNullable(recBuilder != null ? new RecurrenceRule(recBuilder.build()) : null);
   }

   /**
    * Returns null when no rule can be built. This happens when the event count does not fit the
    * type, for a schedule reference, or for a date range that cannot be written as days of each
    * month. makeRecurrenceRule turns null into an empty Optional.
    */
   private static Recurrence.Builder makeRecurrenceBuilder(ScheduleVCalendar eventsCal, String name, ScheduleType eventType)
   {
      Recurrence.Builder recBuilder = null;

      if (eventType == ScheduleType.WEEKLY) // weekly schedules are named after a day of the week
      {
         // The lookup uses the lowercased name. A name that is not an English weekday gives a null
         // day here.
         recBuilder = makeWeekdayRecBuilder(weekdayMap.get(name.toLowerCase()));
      }
      else if (eventsCal != null && eventsCal.getScheduleEvents().size() == 1 &&
         (eventType == ScheduleType.DATE || eventType == ScheduleType.CUSTOM ||
            eventType == ScheduleType.WEEK_AND_DAY || eventType == ScheduleType.WEEKDAY))
      {
         // The cast assumes every event in the calendar is a ScheduleVEvent.
         ScheduleVEvent dateEvent = (ScheduleVEvent) eventsCal.getScheduleEvents().get(0);
         List<Integer> year = getValues(dateEvent.getYear());
         List<Integer> month = getValues(dateEvent.getMonth());
         List<Integer> day = getValues(dateEvent.getDayOfMonth());
         List<Integer> weekday = getValues(dateEvent.getDayOfWeek());
         List<Integer> weekOfMonth = getValues(dateEvent.getWeekOfMonth());

         if (year.size() == 1 && year.get(0) == -1) // a year of -1 means any year
         {
            year = Collections.emptyList();
         }
         //for the schedule event translate niagara specific values to ical format:
         List<Integer> icalDays = niagaraDay2Ical(day);
         List<Integer> icalMonths = niagaraMonth2Ical(month);
         List<Integer> icalWoms = niagaraWeekOfMonth2Ical(weekOfMonth);
         List<DayOfWeek> icalWeekdays = niagaraWeekday2Ical(weekday);

         // determine the frequency of the schedule
         recBuilder = new Recurrence.Builder(determineDateScheduleFrequency(weekday, day, month, weekOfMonth));
         if (!month.isEmpty())
         {
            recBuilder.byMonth(icalMonths);
         }
         if (!day.isEmpty())
         {
            recBuilder.byMonthDay(icalDays);
         }
         if (!weekday.isEmpty())
         {
            if (!weekOfMonth.isEmpty())
            {
               for (int wom : icalWoms)
               {
                  if (wom > 12) // "last days of month" -- adjusted as such for iCal
                  {
                     // Value 13 limits the rule to days -14..-8, 14 to days -21..-15, and 15 to
                     // days -28..-22. These are the second, third and fourth seven-day blocks
                     // counted back from the month end, and byDay picks the weekday inside that
                     // block.
                     recBuilder.byMonthDay(ICAL_LAST_GROUPS.get(wom)).byDay(icalWeekdays);
                  }
                  else if (wom == 6) // "last week of month" -- adjusted as such for iCal
                  {
                     recBuilder.byMonthDay(ICAL_LAST_SEVEN_DAYS).byDay(icalWeekdays);
                  }
                  else
                  {
                     for (DayOfWeek dow : icalWeekdays)
                     {
                        // Builds nth-weekday entries; for example, wom 2 with MONDAY is the second
                        // Monday.
                        recBuilder.byDay(wom, dow);
                     }
                  }
               }
            }
            else
            {
               recBuilder.byDay(icalWeekdays);
            }
         }
         else if (!weekOfMonth.isEmpty()) // at this point, it's the last days of the month or a month with all DOWs included (e.g. July)
         {
            for (int wom : icalWoms)
            {
               if (wom > 12) // "last days of month" -- adjusted as such for iCal
               {
                  recBuilder.byMonthDay(ICAL_LAST_GROUPS.get(wom));
               }
               else
               {
                  /*
                   Programming the byDay without a weekOfMonth specifier defers to the weekOfMonth of the DTSTART,
                   so every day of the week is added for the given week of the month.
                   */
                  for (DayOfWeek dow : DayOfWeek.values())
                  {
                     recBuilder.byDay(wom, dow);
                  }
               }
            }
         }
         // A fixed year ends the rule at 23:59:59 on December 31 of that year, inclusive.
         if (!year.isEmpty())
         {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year.get(0), Calendar.DECEMBER, 31, 23, 59, 59);
            recBuilder.until(Optional.of(calendar.getTime()).get(), true);
         }
      }
      else if (eventsCal != null && eventsCal.getScheduleEvents().size() == 2 && eventType == ScheduleType.DATE_RANGE)
      {
         ScheduleVEvent rangeStart = (ScheduleVEvent) eventsCal.getScheduleEvents().get(0);
         ScheduleVEvent rangeEnd = (ScheduleVEvent) eventsCal.getScheduleEvents().get(1);
         // getSingleton gives -1 for no value and -2 for several values, so only single-valued
         // fields count as set.
         int startDay = getSingleton(rangeStart.getDayOfMonth());
         int startMonth = getSingleton(rangeStart.getMonth());
         int startYear = getSingleton(rangeStart.getYear());
         int endDay = getSingleton(rangeEnd.getDayOfMonth());
         int endMonth = getSingleton(rangeEnd.getMonth());
         int endYear = getSingleton(rangeEnd.getYear());
         recBuilder = new Recurrence.Builder(determineDateRangeFrequency(startDay, startMonth, startYear, endDay, endMonth, endYear));
         // When the month is unset at both ends, the range repeats every month. At least one day
         // must be set.
         if (startMonth == -1 && endMonth == -1 &&  // same month range
            ((startDay == -1 && endDay != -1) || (startDay != -1 && endDay == -1) || (startDay != -1 && endDay != -1)))
         {
            // A missing start day means the 1st and a missing end day means the 31st. Under
            // iCalendar rules, a month day of 31 simply does not match in shorter months.
            startDay = startDay == -1 ? 1 : startDay;
            endDay = endDay == -1 ? 31 : endDay;
            if (startYear == endYear && endDay >= startDay)
            {
               Calendar calendar = Calendar.getInstance();
               calendar.set(endYear, Calendar.DECEMBER, 31, 23, 59, 59);

               // Example: days 10 to 20 give byMonthDay 10..20 with MONTHLY frequency.
               Collection<Integer> dateRange = IntStream.rangeClosed(startDay, endDay).boxed().collect(Collectors.toList());
               recBuilder.byMonthDay(dateRange);
               // When both years are -1, no until is set and the range repeats with no end.
               if (endYear != -1)
               {
                  recBuilder.until(calendar.getTime(), true);
               }
            }
            else
            {
               // Different years, or an end day before the start day, cannot be expressed this
               // way. Null here yields an empty rule.
               return null;
            }
         }
      }
      else if (eventsCal != null && eventType == ScheduleType.REFERENCE)
      {
         log.info(() -> String.format("Cannot make recurrence rule for schedule reference %s", name));
      }

      return recBuilder;
   }

   /**
    * Examples: nothing set gives DAILY; weekOfMonth only gives MONTHLY; weekdays only give WEEKLY;
    * weekdays with weekOfMonth give MONTHLY; days without months give MONTHLY; days with months
    * give YEARLY.
    */
   private static Frequency determineDateScheduleFrequency(List<Integer> weekday, List<Integer> day, List<Integer> month,
      List<Integer> weekOfMonth)
   {
      if (day.isEmpty() && weekday.isEmpty())
      {
         return weekOfMonth.isEmpty() ? Frequency.DAILY : Frequency.MONTHLY;
      }
      else if (day.isEmpty() && !weekday.isEmpty())  // weekly schedule
      {
         return weekOfMonth.isEmpty() ? Frequency.WEEKLY : Frequency.MONTHLY;
      }
      else if (month.isEmpty())
      {
         return Frequency.MONTHLY;
      }
      return Frequency.YEARLY;
   }

   private static Frequency determineDateRangeFrequency(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear)
   {
      // This mirrors the same-month branch in makeRecurrenceBuilder, which builds the byMonthDay
      // list only for this case.
      if (startMonth == -1 && endMonth == -1 && startYear == endYear &&  // same year range
         ((startDay == -1 && endDay != -1) || (startDay != -1 && endDay == -1) || (startDay != -1 && endDay != -1)))
      {
         return Frequency.MONTHLY;
      }

      // all other cases, range of days
      return Frequency.DAILY;
   }


   /**
    * Generate and return a specific Weekly Recurrence Rule for a particular DayOfWeek.
    *
    * @param dow DayOfWeek to apply to Recurrence Rule.
    * @param end Date for Recurrence Rule, if applicable. Pass in null if not applicable.
    * @return Recurrence as a RecurrenceRule object.
    */
   public static RecurrenceRule makeWeekdayRecurrenceRule(final DayOfWeek dow, final Date end)
   {
      Recurrence.Builder recBuilder = makeWeekdayRecBuilder(dow);
      return (end != null) ?
         new RecurrenceRule(recBuilder.until(end, true).build()) :
         new RecurrenceRule(recBuilder.build());
   }

   public static int getCurrentYear()
   {
      return Calendar.getInstance().get(YEAR);
   }

   public static Recurrence.Builder makeWeekdayRecBuilder(final DayOfWeek dow)
   {
      return new Recurrence.Builder(Frequency.WEEKLY)
               .byDay(dow);
   }

   /**
    * Returns -1 when the property or its values are missing or empty, -2 when there are several
    * values, and otherwise the single value.
    */
   private static int getSingleton(IntervalProperty property)
   {
      if (property != null && property.getValues() != null)
      {
         List<Integer> values = property.getValues();
         if (values.size() > 1)
         {
            return -2;  // multiple values
         }
         if (values.isEmpty())
         {
            return -1;
         }
         return property.getValues().get(0);
      }
      return -1;
   }

   public static List<Integer> getValues(IntervalProperty property)
   {
      if (property != null && property.getValues() != null)
      {
         return property.getValues();
      }
      return Collections.emptyList();
   }

   public static List<Integer> niagaraDay2Ical(List<Integer> niagaraDays)
   {
      // The values are collected into a set, so duplicates collapse and the original order is
      // lost. Marker 32 becomes -1, the last day in iCal.
      Set<Integer> icalDay = niagaraDays
                               .stream()
                               .map(d -> d.equals(NIAGARA_LAST_DAY) ? ICAL_LAST_DAY.get(0) : d) // convert Niagara last day
                               .collect(Collectors.toSet());
      // Markers are expanded into explicit days: 33 becomes -7..-1, 34 becomes 1, 3, ..., 31, and
      // 35 becomes 2, 4, ..., 30.
      if (icalDay.contains(NIAGARA_LAST_SEVEN_DAYS))
      {
         icalDay.remove(NIAGARA_LAST_SEVEN_DAYS);
         icalDay.addAll(ICAL_LAST_SEVEN_DAYS);
      }
      if (icalDay.contains(NIAGARA_ODD_DAYS))
      {
         icalDay.remove(NIAGARA_ODD_DAYS);
         icalDay.addAll(ICAL_ODD_DAYS);
      }

      if (icalDay.contains(NIAGARA_EVEN_DAYS))
      {
         icalDay.remove(NIAGARA_EVEN_DAYS);
         icalDay.addAll(ICAL_EVEN_DAYS);
      }
      return new ArrayList<>(icalDay);
   }

   public static List<Integer> niagaraMonth2Ical(List<Integer> niagaraMonths)
   {
      // The odd and even month marker checks run on the shifted values, so a raw value of 12
      // selects the odd months and a raw value of 13 selects the even months.
      Set<Integer> icalMonths = niagaraMonths.stream().map(m -> m + 1).collect(Collectors.toSet());  // Niagara uses zero-indexed months
      if (icalMonths.contains(NIAGARA_ODD_MONTHS))
      {
         icalMonths.remove(NIAGARA_ODD_MONTHS);
         icalMonths.addAll(ICAL_ODD_MONTHS);
      }
      if (icalMonths.contains(NIAGARA_EVEN_MONTHS))
      {
         icalMonths.remove(NIAGARA_EVEN_MONTHS);
         icalMonths.addAll(ICAL_EVEN_MONTHS);
      }

      return new ArrayList<>(icalMonths);
   }

   public static List<DayOfWeek> niagaraWeekday2Ical(List<Integer> niagaraWeekdays)
   {
      return niagaraWeekdays
                .stream()
                .filter(wd -> wd >= 0 && wd < 7)
                .map(wd -> DayOfWeek.values()[wd])
                .collect(Collectors.toList()); // no exceptions, Niagara and iCal both 0-index DOW.
   }

   /**
    * Converts Niagara week-of-month values to iCal values. Values outside 1..15 are dropped and values 7..12 are shifted down by 6.
    *
    * @param niagaraWoms the Niagara week-of-month values
    * @return the converted week-of-month values
    */
   public static List<Integer> niagaraWeekOfMonth2Ical(List<Integer> niagaraWoms)
   {
      // Example: [0, 3, 8, 14, 20] becomes [3, 2, 14].
      return niagaraWoms.stream()
               .mapToInt(Integer::intValue)
               .filter(wom -> wom >= 1 && wom <= 15)
               .map(wom -> wom > 6 && wom <= 12 ? wom - 6 : wom)
               .boxed()
               .collect(Collectors.toList());
   }

   /**
    * Generates a local date using the BTime and the first day of the current year.
    *
    * @param t the time of day
    * @return a new Date object
    */
   public static Date localDate(BTime t)
   {
      // The time of day is cut to whole seconds; e.g. 13:30:15.500 becomes 48615 seconds.
      long sm = t.getTimeOfDayMillis();
      LocalDate epochStart = LocalDate.of(getCurrentYear(), 1, 1);
      LocalDateTime st = LocalDateTime.of(epochStart, LocalTime.ofSecondOfDay(sm / 1000));

      // Interpreted in the JVM default time zone.
      return Date.from(st.atZone(ZoneId.systemDefault()).toInstant());
   }

   /**
    * Keeps the date of baseDate and takes hour, minute, second and millisecond from timeOnly. Both
    * are read in the default time zone.
    */
   public static Date combineDates(Date baseDate, ICalDate timeOnly)
   {
      Calendar baseCal = Calendar.getInstance();
      baseCal.setTime(baseDate);

      Calendar timeCal = Calendar.getInstance();
      timeCal.setTime(timeOnly);

      baseCal.set(HOUR_OF_DAY, timeCal.get(HOUR_OF_DAY)); // HOUR_OF_DAY is 24 hour clock, HOUR is 12 hour clock
      baseCal.set(MINUTE, timeCal.get(MINUTE));
      baseCal.set(SECOND, timeCal.get(SECOND));
      baseCal.set(MILLISECOND, timeCal.get(MILLISECOND));

      return baseCal.getTime();
   }

   /**
    * This method is intended to be used on the events of a schedule. Its intent is to compute the "included" portion of the range and
    * modify the individual events accordingly. The result is an event, clipped to the "included" portion of the calendar range.
    *
    * @param rangeCal the range schedule
    * @param cal      the calendar for which to apply the range
    */
   public static void applyRange(ScheduleVCalendar rangeCal, ScheduleVCalendar cal)
   {
      List<ScheduleVEvent> rangeEvents = rangeCal.getScheduleEvents();
      if (rangeEvents.isEmpty()) // nothing to do for empty range
      {
         return;
      }
      // Only the first two range events are read: the first as the start and the second as the
      // end.
      Optional<Date> rangeStart = extractDate((ScheduleVEvent) rangeCal.getScheduleEvents().get(0), true);
      Optional<Date> rangeEnd = rangeEvents.size() > 1 ?
                                   extractDate((ScheduleVEvent) rangeCal.getScheduleEvents().get(1), false) : Optional.empty();

      for (ScheduleVEvent e : cal.getScheduleEvents())
      {
         computeRange(e, rangeStart, rangeEnd);
      }
   }

   /**
    * This method is intended to be used on individual events of a schedule. Its intent is to compute the "included" portion of the range
    * and modify the individual event accordingly. The result is an event, clipped to the "included" portion of the range.
    * <p>
    * The precedence rules are: Start date is the later of the rangeStart and the event start date. End date is the earlier of the
    * rangeEnd and the event end date.
    *
    * @param e          The event for which to apply the range.
    * @param rangeStart Range start date. If empty, the start of the current year is used.
    * @param rangeEnd   Range end date. If empty, the event is not clipped at its end.
    */
   public static void computeRange(ScheduleVEvent e, Optional<Date> rangeStart, Optional<Date> rangeEnd)
   {
      DateStart eventStart = e.getDateStart();
      DateEnd eventEnd = e.getDateEnd();

      if (!rangeStart.isPresent())
      {
         rangeStart = Optional.of(DEFAULT_START_DATE);   // no range start: use the start of the current year
      }

      Date rangeStartDate = rangeStart.get();
      Date rangeStartNextDay = new Date();
      // This is one 24-hour day after the range start.
      rangeStartNextDay.setTime(rangeStartDate.getTime() + 86400000L);

      // if there's a start date, then it needs to be within the range for the event to be in effect.
      long rangeStartTime = rangeStartDate.getTime();
      if ((eventStart != null && eventStart.getValue() != null) && rangeStartTime > eventStart.getValue().getTime())
      {    // move the start to the range start, keeping the event time
         e.setDateStart(combineDates(rangeStart.get(), eventStart.getValue()));
      }
      if ((eventEnd != null && eventEnd.getValue() != null) && rangeStartTime > eventEnd.getValue().getTime())
      {
         // An end at midnight is moved to the day after the range start, so the clipped event
         // still covers that whole day.
         e.setDateEnd(combineDates(isEndOfDay(eventEnd) ? rangeStartNextDay : rangeStartDate, eventEnd.getValue()));
      }

      if (rangeEnd.isPresent())
      {
         Date rend = rangeEnd.get();
         if (e.getRecurrenceRule() == null) // if no recurrence is set on the event then use range and recur daily
         {
            Recurrence newRec = new Recurrence.Builder(Frequency.DAILY).until(rend, true).build();
            e.setRecurrenceRule(new RecurrenceRule(newRec));
         }
         else
         {
            RecurrenceRule existingRule = e.getRecurrenceRule(); // if existing rule ends after the range end, clip it to the range
            ICalDate existingUntil = existingRule.getValue().getUntil();
            // A rule with no until, or with an until after the range end, is clipped. An earlier
            // until is kept.
            if (existingUntil == null || existingUntil.getTime() > rend.getTime())
            {
               // Copies the parts of the existing rule and replaces only its until.
               Recurrence newRec = new Recurrence.Builder(existingRule.getValue()).until(rend, true).build();
               e.setRecurrenceRule(new RecurrenceRule(newRec));
            }
         }
      }
   }

   public static boolean isEndOfDay(DateEnd d)
   {
      Calendar c = Calendar.getInstance();
      c.setTime(d.getValue());
      // Milliseconds are not checked.
      return (c.get(HOUR_OF_DAY) == 0 && c.get(MINUTE) == 0 && c.get(SECOND) == 0);
   }

   /**
    * if the end time is midnight (no second or minutes), then it's the end of the day and should be adjusted to get actual day range.
    *
    * @param event the event to adjust
    */
   public static void adjustEndOfDay(VEvent event)
   {
      if (event == null)
      {
         return;
      }
      DateEnd dateEnd = event.getDateEnd();
      // Only values with a time part are moved; a date-only end is left as it is. Example: an end
      // of 00:00 on the 5th becomes 00:00 on the 6th.
      if (dateEnd != null && dateEnd.getValue().hasTime() && isEndOfDay(dateEnd))
      {
         long endMs = (dateEnd.getValue().getTime());
         event.setDateEnd(new Date(endMs + 86400000L));
      }
   }

   public static String getControlScheduleType(ScheduleVCalendar ical)
   {
      NiagaraClass propScheduleType = ical.getNiagaraClass();
      return propScheduleType != null ? propScheduleType.getValue() : "";
   }

   public static boolean isWeekday(ScheduleVEvent event)
   {
      if (event == null)
      {
         return false;
      }
      NiagaraClass niagaraClass = event.getNiagaraClass();
      return CloudLinkConstants.WEEKDAY_SCHEDULE_TS.equals(niagaraClass.getValue());
   }

   public static Optional<Frequency> getFrequency(ScheduleVEvent event)
   {
      if (event == null)
      {
         return Optional.empty();
      }

      RecurrenceRule recurrenceRule = event.getRecurrenceRule();
      if (recurrenceRule == null)
      {
         return Optional.empty();
      }

      Recurrence recurrence = recurrenceRule.getValue();
      if (recurrence == null)
      {
         return Optional.empty();
      }

      return Optional.of(recurrence.getFrequency());
   }

   public static boolean hasWeekdayFrequency(ScheduleVEvent event)
   {
      Optional<Frequency> optFreq = getFrequency(event);
      if (!optFreq.isPresent())
      {
         return false;
      }
      Recurrence rec = event.getRecurrenceRule().getValue();
      // filter for weeks that contain a day set (e.g. Wednesday of 1st week)
      List<Integer> weeks = rec.getByDay().stream().filter(d -> d.getNum() != null).map(ByDay::getNum)
                               .collect(Collectors.toList());
      // True only for a WEEKLY rule limited at most by plain weekdays. Any month, month day or
      // numbered weekday rules it out.
      return (Frequency.WEEKLY == optFreq.get()) &&
                rec.getByMonth().isEmpty() && rec.getByMonthDay().isEmpty() && weeks.isEmpty();
   }

   public static boolean isNotRecurring(ScheduleVEvent event)
   {
      if (event == null)
      {
         return false;
      }
      // True when the event has no rule or the rule has no recurrence value.
      return !getFrequency(event).isPresent();
   }

   public static boolean isRecurringRegularly(ScheduleVEvent event)
   {
      Optional<Frequency> optFreq = getFrequency(event);
      // HOURLY, MINUTELY and SECONDLY rules do not count.
      return optFreq.isPresent() &&
                (Frequency.YEARLY == optFreq.get() || Frequency.MONTHLY == optFreq.get() || Frequency.WEEKLY == optFreq.get() ||
                    Frequency.DAILY == optFreq.get());
   }

   public static boolean isSameYear(Date d1, Date d2)
   {
      if (d1 == null)
      {
         // Two nulls count as the same year.
         return d2 == null;
      }
      if (d2 == null)
      {
         return false;
      }

      Calendar cal = Calendar.getInstance();
      cal.setTime(d1);
      int y1 = cal.get(Calendar.YEAR);
      cal.setTime(d2);
      int y2 = cal.get(Calendar.YEAR);

      return y1 == y2;
   }

   public static boolean isSameDay(Date d1, Date d2)
   {
      if (d1 == null)
      {
         return d2 == null;
      }
      // Compares whole days since the epoch in UTC, not in the local time zone.
      return d2 != null && d1.getTime() / 86400000L == d2.getTime() / 86400000L;
   }

   /**
    * Returns the stored handle-based UID of the supplied BAbstractSchedule, if one has been assigned.
    *
    * @param schedule component for which to get the UID
    * @return the stored handle-based UID, or empty if none is stored
    */
   public static Optional<String> getScheduleUid(final BAbstractSchedule schedule)
   {
      final BFacets scheduleUids = getScheduleUids(schedule);
      // The key is "h" plus the component handle. It is stored in a facets property on the root
      // schedule, so all schedules under one root share that property.
      final Object uid = scheduleUids.get(getUidKey(schedule));
      return uid == null ? Optional.empty() : Optional.of(uid.toString());
   }

   /**
    * Assigns a UID to the supplied VEvent. If the schedule has a cloudId then that is used. Otherwise the handle-based UID stored in the
    * schedule facets is used, generating and storing a new one if none exists yet.
    *
    * @param schedule source component
    * @param vevent   iCal VEvent
    */
   public static void assignUid(final BAbstractSchedule schedule, VEvent vevent)
   {
      // A cloudId takes priority over any stored UID.
      Optional<BIDataValue> optCloudId = TagUtil.getCloudId(schedule);
      if (optCloudId.isPresent())
      {
         vevent.setUid(optCloudId.get().toString());
      }
      else
      {
         BFacets scheduleUids = getScheduleUids(schedule);
         String uidKey = getUidKey(schedule);
         BObject scheduleUid = scheduleUids.get(uidKey);
         if (scheduleUid != null)
         {
            vevent.setUid(scheduleUid.toString());
         }
         else
         {
            // Generates a random UUID and writes it to the root schedule, so later calls return
            // the same UID.
            String uid = addUid(scheduleUids, uidKey, schedule);
            vevent.setUid(uid);
         }
      }
   }

   private static String getUidKey(final BAbstractSchedule schedule)
   {
      Objects.requireNonNull(schedule, "schedule must not be null");
      return "h" + schedule.getHandle();
   }

   private static String addUid(BFacets scheduleUids, String uidKey, BAbstractSchedule schedule)
   {
      final String uid = generateUidString();
      // The new facets value with the extra key is written back to the root schedule.
      BFacets newUids = BFacets.make(scheduleUids, uidKey, BString.make(uid));
      CompUtil.setOrAdd(schedule.getRootSchedule(), SCHEDULE_UIDS_PROP_NAME, newUids, 5, null, null);
      return uid;
   }

   private static String generateUidString()
   {
      return UUID.randomUUID().toString();
   }

   private static BFacets getScheduleUids(BAbstractSchedule schedule)
   {
      final BAbstractSchedule root = schedule.getRootSchedule();
      Property pFacets = root.getProperty(SCHEDULE_UIDS_PROP_NAME);
      // A property of another type under this name is not used; setOrAdd below is called in that
      // case as well.
      if (pFacets != null && pFacets.getType().is(BFacets.TYPE))
      {
         return (BFacets) root.get(pFacets);
      }

      // add a facets property to hold schedule UIDs
      pFacets = CompUtil.setOrAdd(root, SCHEDULE_UIDS_PROP_NAME, BFacets.DEFAULT, 5, null, null);
      return (BFacets) root.get(pFacets);
   }

   private static int getMin(List<Integer> values)
   {
      // Returns -1 when the list is empty.
      return values.stream().min(Integer::compare).orElse(BOXED_UNDEFINED);
   }

   private static int getMax(List<Integer> values)
   {
      return values.stream().max(Integer::compare).orElse(BOXED_UNDEFINED);
   }

   /**
    * Keys are lowercase English weekday names, matched against lowercased schedule names.
    */
   private static final Map<String, DayOfWeek> weekdayMap = new HashMap<>();
   public static final Integer BOXED_UNDEFINED = -1;
   /**
    * Gives 1, 3, 5, 7, 9 and 11, because the range end is exclusive.
    */
   public static final List<Integer> ICAL_ODD_MONTHS = IntStream.range(1, 12).filter(i -> i % 2 != 0).boxed().collect(Collectors.toList());
   /**
    * Gives 2, 4, ..., 12.
    */
   public static final List<Integer> ICAL_EVEN_MONTHS = IntStream.range(2, 13).filter(i -> i % 2 == 0).boxed().collect(Collectors.toList());
   /**
    * Gives 1, 3, ..., 31.
    */
   public static final List<Integer> ICAL_ODD_DAYS = IntStream.range(1, 32).filter(i -> i % 2 != 0).boxed().collect(Collectors.toList());
   /**
    * Gives 2, 4, ..., 30.
    */
   public static final List<Integer> ICAL_EVEN_DAYS = IntStream.range(2, 31).filter(i -> i % 2 == 0).boxed().collect(Collectors.toList());
   public static final List<Integer> ICAL_LAST_DAY = Collections.singletonList(-1);
   /**
    * Gives -7 through -1, the last seven days counted from the month end.
    */
   public static final List<Integer> ICAL_LAST_SEVEN_DAYS = IntStream.range(-7, 0).boxed().collect(Collectors.toList());
   private static final Map<Integer, List<Integer>> ICAL_LAST_GROUPS = Stream.of(
      new AbstractMap.SimpleEntry<>(13, IntStream.range(-14, -7).boxed().collect(Collectors.toList())),
      new AbstractMap.SimpleEntry<>(14, IntStream.range(-21, -14).boxed().collect(Collectors.toList())),
      new AbstractMap.SimpleEntry<>(15, IntStream.range(-28, -21).boxed().collect(Collectors.toList())))
                                                                        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap
                                                                                    .SimpleEntry::getValue));
   /**
    * Day-of-month markers above 31: last day, last seven days, odd days and even days.
    */
   public static final Integer NIAGARA_LAST_DAY = 32;
   public static final Integer NIAGARA_LAST_SEVEN_DAYS = 33;
   public static final Integer NIAGARA_ODD_DAYS = 34;
   public static final Integer NIAGARA_EVEN_DAYS = 35;
   public static final Integer NIAGARA_ODD_MONTHS = 13;
   public static final Integer NIAGARA_EVEN_MONTHS = 14;

   // helper constants
   public static final String SCHEDULE_UIDS_PROP_NAME = "scheduleUids";
   public static final BTime EOD = BTime.make(23, 59, 59, 999);
   /**
    * Set once when the class loads, to January 1 of that year at 00:00:00. It does not move to a
    * new year while the class stays loaded.
    */
   public static final Date DEFAULT_START_DATE;

   static
   {
      weekdayMap.put("sunday", DayOfWeek.SUNDAY);
      weekdayMap.put("monday", DayOfWeek.MONDAY);
      weekdayMap.put("tuesday", DayOfWeek.TUESDAY);
      weekdayMap.put("wednesday", DayOfWeek.WEDNESDAY);
      weekdayMap.put("thursday", DayOfWeek.THURSDAY);
      weekdayMap.put("friday", DayOfWeek.FRIDAY);
      weekdayMap.put("saturday", DayOfWeek.SATURDAY);

      Calendar startCal = Calendar.getInstance();
      startCal.set(getCurrentYear(), 0, 1, 0, 0, 0);
      DEFAULT_START_DATE = startCal.getTime();
   }

   static final Logger log = Logger.getLogger("cloudLink.channel.schedule");

}
