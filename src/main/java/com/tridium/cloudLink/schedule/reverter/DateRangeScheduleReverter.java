/*
 * Rebuilds a date range schedule from one calendar event by reading six custom properties: the
 * year, month and day of the range start and of the range end. Each value is parsed as a decimal
 * integer, and a missing property yields -1. The two resulting date schedules become the start and
 * end of a new range schedule.
 */
package com.tridium.cloudLink.schedule.reverter;

import biweekly.component.VEvent;

import com.tridium.cloudLink.schedule.converter.PropertyEncoder;

import java.util.Optional;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;

public class DateRangeScheduleReverter implements IVEventReverter
{

///////////////////////
// Methods
///////////////////////

	@Override
	public BAbstractSchedule revert(VEvent event)
	{
		// Read the range start properties, -1 when missing
		Optional<String> propStartYear = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-RANGE-START-YEAR"));
		Optional<String> propStartMonth = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-RANGE-START-MONTH"));
		Optional<String> propStartDay = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-RANGE-START-DAY"));
		// A property that is present but is not a decimal integer makes parseInt throw
		// NumberFormatException. That aborts the whole revert instead of falling back to -1.
		int startYear = Integer.parseInt(propStartYear.orElse("-1"));
		int startMonth = Integer.parseInt(propStartMonth.orElse("-1"));
		int startDay = Integer.parseInt(propStartDay.orElse("-1"));

		// Unlike the weekly schedule's effective range, no weekday is set here, so each end keeps
		// its default weekday.
		BDateSchedule rangeStart = new BDateSchedule();
		rangeStart.setYear(startYear);
		rangeStart.setMonth(startMonth);
		rangeStart.setDay(startDay);

		Optional<String> propEndYear = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-RANGE-END-YEAR"));
		Optional<String> propEndMonth = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-RANGE-END-MONTH"));
		Optional<String> propEndDay = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-RANGE-END-DAY"));
		int endYear = Integer.parseInt(propEndYear.orElse("-1"));
		int endMonth = Integer.parseInt(propEndMonth.orElse("-1"));
		int endDay = Integer.parseInt(propEndDay.orElse("-1"));

		BDateSchedule rangeEnd = new BDateSchedule();
		rangeEnd.setYear(endYear);
		rangeEnd.setMonth(endMonth);
		rangeEnd.setDay(endDay);

		// The end date is built the same way as the start. For example, if only the start
		// properties are present, the end date gets year, month and day all set to -1.
		BDateRangeSchedule schedule = new BDateRangeSchedule();
		schedule.setStart(rangeStart);
		schedule.setEnd(rangeEnd);
		return schedule;
	}
}
