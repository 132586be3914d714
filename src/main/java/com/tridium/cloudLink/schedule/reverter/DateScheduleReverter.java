/*
 * Rebuilds a single-date schedule from one calendar event. It parses the event's year, month, day
 * and day-of-week custom properties as integers, with a missing property yielding -1, and sets
 * them on a new date schedule.
 */
package com.tridium.cloudLink.schedule.reverter;

import biweekly.component.VEvent;

import com.tridium.cloudLink.schedule.converter.PropertyEncoder;

import java.util.Optional;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDateSchedule;

public class DateScheduleReverter implements IVEventReverter
{

///////////////////////
// Methods
///////////////////////

	@Override
	public BAbstractSchedule revert(VEvent event)
	{
		// Read the date properties, -1 when missing
		Optional<String> propYear = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-YEAR"));
		Optional<String> propMonth = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-MONTH"));
		Optional<String> propDay = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-DAY"));
		Optional<String> propDow = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-DAY-OF-WEEK"));
		// A property that is present but not numeric makes parseInt throw NumberFormatException,
		// which propagates out of revert.
		int year = Integer.parseInt(propYear.orElse("-1"));
		int month = Integer.parseInt(propMonth.orElse("-1"));
		int day = Integer.parseInt(propDay.orElse("-1"));
		int dow = Integer.parseInt(propDow.orElse("-1"));

		BDateSchedule schedule = new BDateSchedule();
		schedule.setYear(year);
		schedule.setMonth(month);
		schedule.setDay(day);
		// Unlike the range reverter, this one also copies the weekday.
		schedule.setWeekday(dow);
		return schedule;
	}
}
