package com.tridium.cloudLink.schedule.reverter.strict;

import biweekly.util.Duration;
import biweekly.util.ICalDate;

import com.tridium.cloudLink.schedule.plugin.AlwaysEffective;
import com.tridium.cloudLink.schedule.plugin.EffectiveValue;
import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.reverter.IVEventReverter;

import java.util.Calendar;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;

/**
 * The TimeScheduleReverter class is responsible for converting
 * a {@link ScheduleVEvent} into a {@link BTimeSchedule}.
 */
public class TimeScheduleReverter implements IVEventReverter<ScheduleVEvent>
{
   /**
    * Converts the provided {@link ScheduleVEvent} into a {@link BTimeSchedule}.
    *
    * @param vevent The {@link ScheduleVEvent} instance to be converted.
    * @return A new {@link BTimeSchedule} instance representing the converted data,
    *         or null if the event is null.
    */
   @Override
   public BAbstractSchedule revert(ScheduleVEvent vevent)
   {
      // A null event yields null instead of a time schedule.
      if (vevent == null)
      {
         return null;
      }

      ICalDate start = vevent.getDateStart().getValue();
      // A date-only start leaves the start at BTime.DEFAULT; for a timed start only hour, minute
      // and second are kept, read in the default time zone of Calendar.getInstance().
      BTime startTime = BTime.DEFAULT;
      if (start.hasTime())
      {
         Calendar startCal = Calendar.getInstance();
         startCal.setTime(start);
         startTime = BTime.make(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), startCal.get(Calendar.SECOND));
      }

      BTime endTime = BTime.DEFAULT;
      // A timed end date wins; if the end is missing or date-only, a duration is added to the
      // start instead, e.g. 08:00 plus 90 minutes gives 09:30. With neither, the end stays at
      // BTime.DEFAULT.
      ICalDate end = (vevent.getDateEnd() != null) ? vevent.getDateEnd().getValue() : null;
      if ((end != null) && end.hasTime())
      {
         Calendar endCal = Calendar.getInstance();
         endCal.setTime(end);
         endTime = BTime.make(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), endCal.get(Calendar.SECOND));
      }
      else if (vevent.getDuration() != null)
      {
         // If the event specifies a duration, use it to create an end time
         Duration duration = vevent.getDuration().getValue();
         BRelTime relDuration = BRelTime.make(duration.toMillis());
         endTime = startTime.add(relDuration);
      }

      BTimeSchedule timeSchedule = new BTimeSchedule(startTime, endTime);

      // Decode properties and store into the new schedule record
      EffectiveValue propValue = vevent.getEffectiveValue();
      // Effective value and always-effective are applied only when present, so an absent property
      // leaves the new time schedule's own setting.
      if (propValue != null)
      {
         BValue effectiveValue = propValue.getBvalue();
         if (effectiveValue != null)
         {
            timeSchedule.setEffectiveValue((BStatusValue)BStatusValue.make(effectiveValue));
         }
      }

      AlwaysEffective alwaysEffective = vevent.getAlwaysEffective();
      if (alwaysEffective != null)
      {
         timeSchedule.setAlwaysEffective(alwaysEffective.getValue());
      }

      return timeSchedule;
   }
}
