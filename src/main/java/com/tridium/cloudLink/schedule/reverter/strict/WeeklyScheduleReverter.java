/*
 * Rebuilds a Niagara weekly control schedule from a parsed schedule calendar. The calendar's
 * control type picks the concrete weekly class, then calendar-level properties are copied and the
 * effective date range is set. Events are split into two disjoint lists: weekday events become
 * time blocks on a single day of the week, and the rest become time blocks inside special-event
 * daily schedules grouped by their parent name. Time blocks come from a shared time reverter, and
 * the date side of special events comes from the date and date-range reverters held as fields.
 * Each block's display name is derived from its event's summary after the block has been attached.
 */
package com.tridium.cloudLink.schedule.reverter.strict;

import biweekly.property.Summary;
import biweekly.util.ByDay;
import biweekly.util.Recurrence;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.schedule.converter.ConverterUtils;
import com.tridium.cloudLink.schedule.converter.PropertyEncoder;
import com.tridium.cloudLink.schedule.plugin.AlwaysEffective;
import com.tridium.cloudLink.schedule.plugin.CalName;
import com.tridium.cloudLink.schedule.plugin.CleanupExpiredEvents;
import com.tridium.cloudLink.schedule.plugin.DefaultOutput;
import com.tridium.cloudLink.schedule.plugin.EffectiveValue;
import com.tridium.cloudLink.schedule.plugin.Facets;
import com.tridium.cloudLink.schedule.plugin.NiagaraClass;
import com.tridium.cloudLink.schedule.plugin.Parent;
import com.tridium.cloudLink.schedule.plugin.ScanLimit;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.plugin.Union;
import com.tridium.cloudLink.schedule.reverter.ICalendarReverter;
import com.tridium.util.EscUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BStringSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BWeekday;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

/**
 * The WeeklyScheduleReverter class is responsible for converting {@link ScheduleVCalendar}
 * programs into {@link BWeeklySchedule}.
 */
public class WeeklyScheduleReverter implements ICalendarReverter<ScheduleVCalendar>
{
   /**
    * Converts the provided {@link ScheduleVCalendar} into a {@link BWeeklySchedule}.
    *
    * @param ical The serialized program describing the schedule to create
    * @return A new {@link BWeeklySchedule} of the type that corresponds to the actual schedule,
    *         or null if the calendar is null
    */
   @Override
   public BAbstractSchedule revert(ScheduleVCalendar ical)
   {
      if (ical == null)
      {
         return null;
      }

      // The concrete class must be chosen first because every later step writes into this
      // instance.
      BWeeklySchedule schedule = makeWeeklyScheduleByCalType(ical);

      // The two filters are exact complements of ConverterUtils.isWeekday, so each event lands in
      // exactly one of the two lists.
      List<ScheduleVEvent> weekdayEvents = getWeekdayEvents(ical);
      List<ScheduleVEvent> specialEvents = getSpecialEvents(ical);

      addProperties(schedule, ical);

      // ranges then days then special events
      addRange(schedule, ical);
      addWeekdaySchedules(schedule, weekdayEvents);
      addSpecialEvents(schedule, specialEvents);

      return schedule;
   }

   /**
    * Returns true if this reverter supports strict mode, false otherwise.
    */
   @Override
   public boolean isStrict()
   {
      return true;
   }

   private static void addProperties(BWeeklySchedule schedule, ScheduleVCalendar ical)
   {
      // Decode properties and store into the new schedule record
      EffectiveValue effectiveValue = ical.getEffectiveValue();
      if (effectiveValue != null)
      {
         schedule.setEffectiveValue((BStatusValue)BStatusValue.make(effectiveValue.getBvalue()));
      }

      AlwaysEffective alwaysEffective = ical.getAlwaysEffective();
      if (alwaysEffective != null)
      {
         schedule.setAlwaysEffective(alwaysEffective.getValue());
      }

      Union union = ical.getUnion();
      if (union != null)
      {
         schedule.setUnion(union.getValue());
      }

      CalName calName = ical.getCalName();
      if (calName != null)
      {
         // The weekly schedule has no typed property for the calendar name, so it is stored as a
         // dynamic slot named calendarName.
         schedule.add("calendarName", BString.make(calName.getValue()));
      }

      Facets facets = ical.getFacets();
      if (facets != null)
      {
         BFacets decodedFacets = facets.getBajaFacets();
         schedule.setFacets(decodedFacets);
      }

      DefaultOutput defaultOutput = ical.getDefaultOutput();
      // The default output is edited in place on the status value the schedule already holds,
      // rather than replaced.
      BStatusValue exStatus = schedule.getDefaultOutput();
      if (defaultOutput != null)
      {
         exStatus.setValueValue(defaultOutput.getBvalue());
         String nullStatusParam = defaultOutput.getParameter("NULL-STATUS");
         // Boolean.parseBoolean returns true only for "true" in any letter case, and a missing
         // parameter parses as false. So the default output is explicitly marked non-null unless
         // NULL-STATUS is true.
         if (Boolean.parseBoolean(nullStatusParam))
         {
            exStatus.setStatusNull(true);
         }
         else
         {
            exStatus.setStatusNull(false);
         }
      }

      CleanupExpiredEvents cleanup = ical.getCleanupExpiredEvents();
      if (cleanup != null)
      {
         schedule.setCleanupExpiredEvents(cleanup.getValue());
      }

      ScanLimit propScanLimit = ical.getScanLimit();
      if (propScanLimit != null)
      {
         // The scan limit is carried over as whole milliseconds; for example, a 7-day limit
         // becomes 604800000 ms.
         BRelTime bRelTime = BRelTime.make(propScanLimit.getValue().toMillis());
         schedule.setScanLimit(bRelTime);
      }
   }

   /**
    * Both ends of the range are always built from the calendar's range-start and range-end year,
    * month, day-of-month and weekday values, each read through PropertyEncoder.getSingleton. The
    * resulting date range replaces the schedule's effective range.
    */
   private static void addRange(BWeeklySchedule schedule, ScheduleVCalendar ical)
   {
      BDateSchedule rangeStart = new BDateSchedule();
      rangeStart.setYear(PropertyEncoder.getSingleton(ical.getRangeStartYear()));
      rangeStart.setMonth(PropertyEncoder.getSingleton(ical.getRangeStartMonth()));
      rangeStart.setDay(PropertyEncoder.getSingleton(ical.getRangeStartDayOfMonth()));
      rangeStart.setWeekday(PropertyEncoder.getSingleton(ical.getRangeStartDayOfWeek()));

      BDateSchedule rangeEnd = new BDateSchedule();
      rangeEnd.setYear(PropertyEncoder.getSingleton(ical.getRangeEndYear()));
      rangeEnd.setMonth(PropertyEncoder.getSingleton(ical.getRangeEndMonth()));
      rangeEnd.setDay(PropertyEncoder.getSingleton(ical.getRangeEndDayOfMonth()));
      rangeEnd.setWeekday(PropertyEncoder.getSingleton(ical.getRangeEndDayOfWeek()));

      BDateRangeSchedule range = new BDateRangeSchedule();
      range.setStart(rangeStart);
      range.setEnd(rangeEnd);
      schedule.setEffective(range);
   }

   private static BWeeklySchedule makeWeeklyScheduleByCalType(ScheduleVCalendar ical)
   {
      String scheduleType = ConverterUtils.getControlScheduleType(ical);

      // Pick the concrete schedule class from the resolved type; anything unknown becomes a string schedule
      Type importedType = BTypeSpec.make(scheduleType).getResolvedType();
      BWeeklySchedule weeklySchedule;
      // Type.is also matches subtypes, so a type derived from one of these three classes still
      // gets that base schedule class.
      if (importedType.is(BBooleanSchedule.TYPE))
      {
         weeklySchedule = new BBooleanSchedule();
      }
      else if (importedType.is(BNumericSchedule.TYPE))
      {
         weeklySchedule = new BNumericSchedule();
      }
      else if (importedType.is(BEnumSchedule.TYPE))
      {
         weeklySchedule = new BEnumSchedule();
      }
      else
      {
         weeklySchedule = new BStringSchedule();
      }
      return weeklySchedule;
   }

   private void addWeekdaySchedules(BWeeklySchedule schedule, List<ScheduleVEvent> weeklyEvents)
   {
      for (ScheduleVEvent event : weeklyEvents)
      {
         // Only the BYDAY part of the recurrence rule is read; the frequency, interval and other
         // rule parts do not affect where the block is placed.
         List<ByDay> dows = ((Recurrence)event.getRecurrenceRule().getValue()).getByDay();
         // An event must name exactly one weekday. An event naming zero or several days is logged
         // at INFO and skipped, not copied to each day.
         if (dows.size() == 1)
         {
            ByDay dow = dows.get(0);
            BTimeSchedule ts = (BTimeSchedule)timeScheduleReverter.revert(event);
            BWeekSchedule ws = (BWeekSchedule)schedule.getSchedule().get("week");
            // The biweekly day ordinal is passed straight to BWeekday.make, so placement relies on
            // the two enumerations sharing the same ordinal order.
            BDaySchedule day = ws.get(BWeekday.make(dow.getDay().ordinal()));
            // The day schedule's parent is the daily schedule whose display name is expected as
            // the prefix of the event summary in setDisplayName.
            BDailySchedule combo = (BDailySchedule)day.getParent();
            // The block must be added before setDisplayName runs, because setDisplayName needs the
            // block's slot in its parent and does nothing while that slot is null.
            day.add(ts);
            setDisplayName(ts, combo, event);
         }
         else
         {
            log.log(Level.INFO, String.format("Invalid number of recurrence days (%d) for weekday schedule event '%s': ", dows.size(), event.getSummary()));
         }
      }
   }

   private void addSpecialEvents(BWeeklySchedule schedule, List<ScheduleVEvent> specialEvents)
   {
      // Special events are keyed by their escaped parent name, so events sharing a parent become
      // time blocks of one daily schedule. For example, two events with parent "Holiday" yield one
      // daily schedule holding two blocks.
      BCompositeSchedule specials = schedule.getSpecialEvents();
      for (ScheduleVEvent event : specialEvents)
      {
         BTimeSchedule ts = (BTimeSchedule)timeScheduleReverter.revert(event);
         Parent parentName = event.getParent();
         BDailySchedule special = (BDailySchedule)specials.
              get(EscUtil.slot.escape(parentName.getValue()));

         // Only the first event of a parent group builds the days component, from its own Niagara
         // class and date fields. Later events in that group contribute only their time block.
         if (special == null)
         {
            NiagaraClass niagaraClass = event.getNiagaraClass();
            special = makeSpecialEvent(parentName.getValue(), niagaraClass.getValue(), event);
            specials.add(EscUtil.slot.escape(parentName.getValue()), special);
         }
         special.getDay().add(ts);

         // try setting the display name
         setDisplayName(ts, special, event);
      }
   }

   private static List<ScheduleVEvent> getWeekdayEvents(ScheduleVCalendar ical)
   {
      return ical.getScheduleEvents()
           .stream()
           .filter(ConverterUtils::isWeekday)
           .collect(Collectors.toList());
   }

   private static List<ScheduleVEvent> getSpecialEvents(ScheduleVCalendar ical)
   {
      return ical.getScheduleEvents()
           .stream()
           .filter(e -> !ConverterUtils.isWeekday(e))
           .collect(Collectors.toList());
   }

   /**
    * The type spec passed here is the event's own Niagara class string, which DateScheduleReverter
    * reads again. As a result, the custom type falls to that reverter's custom-schedule branch and
    * the week-and-day type to its week-and-day branch.
    */
   private BDailySchedule makeSpecialEvent(String name, String typeSpec, ScheduleVEvent event)
   {
      BDailySchedule newSchedule = new BDailySchedule();
      if (CloudLinkConstants.DATE_SCHEDULE_TS.equals(typeSpec))
      {
         BAbstractSchedule dateSchedule = dateScheduleReverter.revert(event);
         newSchedule.setDays(dateSchedule);
      }
      else if (CloudLinkConstants.DATE_RANGE_SCHEDULE_TS.equals(typeSpec))
      {
         BAbstractSchedule dateRangeSchedule = dateRangeScheduleReverter.revert(event);
         newSchedule.setDays(dateRangeSchedule);
      }
      else if (CloudLinkConstants.CUSTOM_SCHEDULE_TS.equals(typeSpec))
      {
         BAbstractSchedule customSchedule = dateScheduleReverter.revert(event);
         newSchedule.setDays(customSchedule);
      }
      else if (CloudLinkConstants.WEEK_AND_DAY_SCHEDULE_TS.equals(typeSpec))
      {
         BAbstractSchedule wndSchedule = dateScheduleReverter.revert(event);
         newSchedule.setDays(wndSchedule);
      }
      else if (CloudLinkConstants.SCHEDULE_REFERENCE_TS.equals(typeSpec))
      {
         // set as a schedule ref, but do not populate it
         newSchedule.setDays(new BScheduleReference());
      }
      else
      {
         // An unknown type is only logged. The daily schedule is still returned and added, with
         // whatever days component it holds by default.
         log.log(Level.INFO, String.format("Invalid type %s of days component defined for schedule %s: ", typeSpec, name));
      }
      return newSchedule;
   }

   /**
    * Strips the parent's display name and one following space from the event summary, and uses the
    * rest as the block's display name. For example, summary "Holiday Morning" under a parent shown
    * as "Holiday" names the block "Morning". A summary that is null, empty or lacks that prefix
    * leaves the name unchanged.
    */
   private static void setDisplayName(BTimeSchedule ts, BAbstractSchedule combo, ScheduleVEvent event)
   {
      Summary summary = event.getSummary();
      if (summary == null)
      {
         return;
      }
      String compositeName = summary.getValue();
      if ((compositeName != null) && !(compositeName.isEmpty()))
      {
         Context cx = new BasicContext();
         String comboDisplayName = combo.getDisplayName(cx);
         if (compositeName.startsWith(comboDisplayName + ' '))
         {
            String childName = compositeName.substring(comboDisplayName.length() + 1);
            Property parentProp = ts.getPropertyInParent();
            if (parentProp != null)
            {
               BAbstractSchedule parent = (BAbstractSchedule)ts.getParent();
               // The name is set through the parent, keyed by the block's property, because the
               // display name belongs to the slot that holds the block.
               parent.setDisplayName(parentProp, BFormat.make(childName), cx);
            }
         }
      }
   }

   /**
    * These helper reverters hold no fields of their own and are shared by every event this
    * instance converts.
    */
   private final TimeScheduleReverter timeScheduleReverter = new TimeScheduleReverter();
   private final DateScheduleReverter dateScheduleReverter = new DateScheduleReverter();
   private final DateRangeScheduleReverter dateRangeScheduleReverter = new DateRangeScheduleReverter();
   /**
    * Skipped weekday events and unknown days types are logged to this named logger at INFO level.
    */
   static final Logger log = Logger.getLogger("cloudLink.channel.schedule");
}
