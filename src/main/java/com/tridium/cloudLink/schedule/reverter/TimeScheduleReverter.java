/*
 * Turns one calendar event into a time-of-day schedule. The start time comes from the event's
 * start date, and the end time comes from its end date or, failing that, from the start plus its
 * duration. Only hour, minute and second are kept, read through a Calendar in the default time
 * zone, so the date part is dropped. Two custom properties, when they decode to non-null values,
 * set the effective value and the always-effective flag.
 */
package com.tridium.cloudLink.schedule.reverter;

import biweekly.component.VEvent;
import biweekly.property.RawProperty;
import biweekly.util.Duration;
import biweekly.util.ICalDate;

import com.tridium.cloudLink.schedule.converter.PropertyEncoder;

import java.util.Calendar;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;

public class TimeScheduleReverter implements IVEventReverter
{

///////////////////////
// Methods
///////////////////////

	@Override
	public BAbstractSchedule revert(VEvent event)
	{
		// A null event yields null rather than an empty schedule.
		if (event == null)
		{
			return null;
		}

		// getDateStart() is dereferenced without a check, so the event must carry a start date.
		ICalDate start = event.getDateStart().getValue();
		BTime startTime = BTime.DEFAULT;
		// A date-only start has no time part, so the start time stays at BTime.DEFAULT.
		if (start.hasTime())
		{
			Calendar cals = Calendar.getInstance();
			cals.setTime(start);
			startTime = BTime.make(cals.get(Calendar.HOUR_OF_DAY), cals.get(Calendar.MINUTE), cals.get(Calendar.SECOND));
		}

		BTime endTime = BTime.DEFAULT;
		// An end date with a time part takes precedence. The duration is used only when there is
		// no end date or the end date has no time.
		ICalDate end = event.getDateEnd() != null ? event.getDateEnd().getValue() : null;
		if (end != null && end.hasTime())
		{
			Calendar cale = Calendar.getInstance();
			cale.setTime(end);
			endTime = BTime.make(cale.get(Calendar.HOUR_OF_DAY), cale.get(Calendar.MINUTE), cale.get(Calendar.SECOND));
		}
		else if (event.getDuration() != null)
		{
			Duration duration = event.getDuration().getValue();
			// For example, a start of 08:00:00 with a 90-minute duration gives 5,400,000 ms, which
			// yields an end time of 09:30:00.
			BRelTime relDuration = BRelTime.make(duration.toMillis());
			endTime = startTime.add(relDuration);
		}

		BTimeSchedule timeSchedule = new BTimeSchedule(startTime, endTime);

		// Get the effective value
		RawProperty propValue = event.getExperimentalProperty("X-TRIDIUM-NIAGARA-EFFECTIVE-VALUE");
		BValue effectiveValue = PropertyEncoder.decode(propValue);
		if (effectiveValue != null)
		{
			timeSchedule.setEffectiveValue((BStatusValue) BStatusValue.make(effectiveValue));
		}

		// Get the always effective
		RawProperty propAlwaysEffective = event.getExperimentalProperty("X-TRIDIUM-NIAGARA-ALWAYS-EFFECTIVE");
		// A null decode result leaves the schedule's always-effective setting unchanged.
		BBoolean alwaysEffective = (BBoolean) PropertyEncoder.decode( propAlwaysEffective );
		if( alwaysEffective != null )
		{
			timeSchedule.setAlwaysEffective( alwaysEffective.getBoolean() );
		}

		return timeSchedule;
	}
}
