/*
 * Rebuilds a weekly control schedule from a biweekly ICalendar. revert picks the concrete schedule
 * subclass from the calendar's control schedule type and splits the events into weekday and
 * special events. It then copies experimental X- properties into the schedule settings and builds
 * the effective date range. Each weekday event becomes a time schedule in one day of the "week"
 * child. Special events are grouped, by parent name, into daily schedules under the special events
 * composite. TimeScheduleReverter converts every placed event's times, while the date and date
 * range reverters run only when a new special is created.
 */
package com.tridium.cloudLink.schedule.reverter;

import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.property.RawProperty;
import biweekly.property.Summary;
import biweekly.util.ByDay;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.schedule.converter.ConverterUtils;
import com.tridium.cloudLink.schedule.converter.PropertyEncoder;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BStringSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.schedule.BWeekSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.util.BFormat;

public class WeeklyScheduleReverter implements ICalendarReverter
{

//////////////////////////
// Methods
//////////////////////////

	@Override
	public BAbstractSchedule revert(ICalendar ical)
	{
		// A null calendar yields null rather than an empty schedule.
		if (ical == null)
		{
			return null;
		}

		// The type check only picks the subclass; every later step fills this same instance in
		// place.
		BWeeklySchedule schedule = makeWeeklyScheduleByCalType(ical);

		// The two filters are complements on ConverterUtils.isWeekday, so each event lands in
		// exactly one of the two lists.
		List<VEvent> weekdayEvents = getWeekdayEvents(ical);
		List<VEvent> specialEvents = getSpecialEvents(ical);

		addProperties(schedule, ical);
		addRange(schedule, ical);
		addWeekdaySchedules(schedule, weekdayEvents);
		addSpecialEvents(schedule, specialEvents);

		return schedule;
	}

	@Override
	public boolean isStrict()
	{
		return true;
	}


//////////////////////////
// Private Methods
//////////////////////////
	private void addProperties(BWeeklySchedule schedule, ICalendar ical)
	{
		// Get the effective value
		RawProperty propValue = ical.getExperimentalProperty("X-TRIDIUM-NIAGARA-EFFECTIVE-VALUE");
		// Each setting below is applied only when its property decodes to a value, so absent
		// properties leave the new schedule's defaults in place.
		BValue effectiveValue = PropertyEncoder.decode(propValue);
		if (effectiveValue != null)
		{
			schedule.setEffectiveValue((BStatusValue) BStatusValue.make(effectiveValue));
		}


		// Get the always effective
		RawProperty propAlwaysEffective = ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-ALWAYS-EFFECTIVE" );
		// The cast assumes the encoded value is a BBoolean; a value of another type throws
		// ClassCastException and aborts revert.
		BBoolean alwaysEffective = (BBoolean) PropertyEncoder.decode( propAlwaysEffective );
		if( alwaysEffective != null )
		{
			schedule.setAlwaysEffective( alwaysEffective.getBoolean() );
		}

		// Get the union
		RawProperty propUnion = ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-UNION" );
		BBoolean union = (BBoolean) PropertyEncoder.decode( propUnion );
		if( union != null )
		{
			schedule.setUnion( union.getBoolean() );
		}

		// Get the name
		RawProperty propName = ical.getExperimentalProperty( "X-WR-CALNAME" );
		BValue calName = PropertyEncoder.decode(propName);
		if( calName != null )
		{
			// The calendar name has no typed setter and is stored as a dynamic "calendarName"
			// slot.
			schedule.add( "calendarName", calName );
		}

		// Get the facets
		RawProperty propFacets = ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-FACETS" );
		BValue facetsEncoding = PropertyEncoder.decode( propFacets );
		if( propFacets != null )
		{
			try
			{
				// Facets are decoded again from the string form of the decoded value. A parse
				// failure is logged, with the stack trace only when FINE is loggable, then
				// rethrown as IllegalArgumentException.
				BFacets decodedFacets = (BFacets)BFacets.DEFAULT.decodeFromString(facetsEncoding.toString());
				schedule.setFacets(decodedFacets);
			}
			catch( IOException ex )
			{
				log.log( Level.INFO, "Invalid facets: " + facetsEncoding, log.isLoggable( Level.FINE ) ? ex : null );
				throw new IllegalArgumentException("Invalid facets: " + facetsEncoding );
			}
		}

		// Get the default output
		RawProperty propOutput = ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-DEFAULT-OUTPUT" );
		BValue defaultOutput = PropertyEncoder.decode(propOutput);
		if( defaultOutput != null )
		{
			schedule.setDefaultOutput((BStatusValue) BStatusValue.make( defaultOutput ) );
		}

		// Get the cleanup expired events property
		RawProperty propCleanupExpiredEvents = ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-CLEANUP-EXPIRED-EVENTS" );
		BBoolean cleanup = (BBoolean) PropertyEncoder.decode( propCleanupExpiredEvents );
		if( cleanup != null )
		{
			schedule.setCleanupExpiredEvents( cleanup.getBoolean() );
		}

		// Get the scan limit
		RawProperty propScanLimit = ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-SCAN-LIMIT" );
		BRelTime scanLimit = (BRelTime) PropertyEncoder.decode( propScanLimit );
		// The decoded value is compared by reference with BRelTime.DEFAULT, so only that exact
		// instance is skipped.
		if( scanLimit != null && scanLimit != BRelTime.DEFAULT )
		{
			schedule.setScanLimit( scanLimit );
		}
	}

	/**
	 * Each date field of the start and end is read as a singleton from its own X- property. The
	 * two BDateSchedule objects become the bounds of the schedule's effective range.
	 */
	private void addRange(BWeeklySchedule schedule, ICalendar ical)
	{
		// Create the start range
		BDateSchedule rangeStart = new BDateSchedule();
		rangeStart.setYear( PropertyEncoder.getSingleton( ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-RANGE-START-YEAR" ) ) );
		rangeStart.setMonth( PropertyEncoder.getSingleton( ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-RANGE-START-MONTH" ) ) );
		rangeStart.setDay( PropertyEncoder.getSingleton( ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-RANGE-START-DAY" ) ) );
		rangeStart.setWeekday( PropertyEncoder.getSingleton( ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-RANGE-START-DAY-OF-WEEK" ) ) );

		// Create the end range
		BDateSchedule rangeEnd = new BDateSchedule();
		rangeEnd.setYear( PropertyEncoder.getSingleton( ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-RANGE-END-YEAR" ) ) );
		rangeEnd.setMonth( PropertyEncoder.getSingleton( ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-RANGE-END-MONTH" ) ) );
		rangeEnd.setDay( PropertyEncoder.getSingleton( ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-RANGE-END-DAY" ) ) );
		rangeEnd.setWeekday( PropertyEncoder.getSingleton( ical.getExperimentalProperty( "X-TRIDIUM-NIAGARA-RANGE-END-DAY-OF-WEEK" ) ) );

		BDateRangeSchedule range = new BDateRangeSchedule();
		range.setStart( rangeStart );
		range.setEnd( rangeEnd );
		schedule.setEffective( range );
	}

	private BWeeklySchedule makeWeeklyScheduleByCalType(ICalendar ical)
	{
		String scheduleType = ConverterUtils.getControlScheduleType( ical );
		BWeeklySchedule weeklySchedule;
		// The constants are the receivers of equals, so a null type falls through to the final
		// branch. Any type other than boolean, numeric or enum yields a BStringSchedule.
		if( CloudLinkConstants.BOOLEAN_SCHEDULE_TS.equals( scheduleType ) )
		{
			weeklySchedule = new BBooleanSchedule();
		}
		else if( CloudLinkConstants.NUMERIC_SCHEDULE_TS.equals( scheduleType ) )
		{
			weeklySchedule = new BNumericSchedule();
		}
		else if( CloudLinkConstants.ENUM_SCHEDULE_TS.equals( scheduleType ) )
		{
			weeklySchedule = new BEnumSchedule();
		}
		else
		{
			weeklySchedule = new BStringSchedule();
		}
		return weeklySchedule;
	}

	private void addWeekdaySchedules(BWeeklySchedule schedule, List<VEvent> weeklyEvents)
	{
		for (VEvent event : weeklyEvents)
		{
			// Only rules with exactly one BYDAY entry are placed, because each time schedule goes
			// into a single weekday. Rules with zero or several entries are logged and dropped.
			List<ByDay> dows = event.getRecurrenceRule().getValue().getByDay();
			if (dows.size() == 1)
			{
				ByDay dow = dows.get(0);
				BTimeSchedule ts = (BTimeSchedule) timeScheduleReverter.revert(event);
				BWeekSchedule ws = (BWeekSchedule) schedule.getSchedule().get("week");

				// The day is found by passing the ByDay day's enum ordinal to BWeekday.make, so
				// both enumerations must share the same ordinal order.
				BDaySchedule day = ws.get(BWeekday.make(dow.getDay().ordinal()));
				BDailySchedule combo = (BDailySchedule)day.getParent();
				// Adding ts first gives it a property in its parent day, which setDisplayName
				// needs before it can rename the slot. combo, the day's parent, supplies only the
				// display name prefix.
				day.add(ts);
				setDisplayName(ts, combo, event);
			}
			else
			{
				log.log(Level.INFO, String.format("Invalid number of recurrence days (%d) for weekday schedule event '%s': ", dows.size(), event.getSummary()));
			}
		}
	}

	private void addSpecialEvents(BWeeklySchedule schedule, List<VEvent> specialEvents)
	{
		BCompositeSchedule specials = schedule.getSpecialEvents();
		for (VEvent event: specialEvents)
		{
			// Both the parent name and the typespec are required; an event missing either is
			// logged and skipped.
			Optional<String> parentName = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-PARENT"));
			if (!parentName.isPresent())
			{
				log.log(Level.INFO, String.format("Event '%s' does not have property %s defined.", event.getSummary(), "X-TRIDIUM-NIAGARA-PARENT"));
				continue;
			}

			Optional<String> typeSpec = PropertyEncoder.getPropertyValue(event.getExperimentalProperty("X-TRIDIUM-NIAGARA-TYPESPEC"));
			if (!typeSpec.isPresent())
			{
				log.log(Level.INFO, String.format("Event '%s' does not have property %s defined.", event.getSummary(), "X-TRIDIUM-NIAGARA-TYPESPEC"));
				continue;
			}

			// Re-read the children so specials added by earlier events are found
			BAbstractSchedule[] children = specials.getSchedules();
			// For example, two events with parent "Holiday": the first finds no child, creates a
			// daily schedule and adds it under "Holiday". The second finds it in the re-read
			// children and adds its time schedule to the same day.
			BDailySchedule special = getSpecialEvent(parentName.get(), children, typeSpec.get(), event);
			BTimeSchedule ts = (BTimeSchedule)timeScheduleReverter.revert(event);
			special.getDay().add(ts);
			// Only a freshly created special has no parent, so each parent name is added to the
			// composite once.
			if (special.getParent() == null)
			{
				specials.add(parentName.get(), special);
			}
			setDisplayName(ts, special, event);
		}
	}

	private List<VEvent> getWeekdayEvents(ICalendar ical)
	{
		// Weekday events keep the calendar's event order, which sets the order in which time
		// schedules are added to each day.
		return ical.getEvents()
				.stream()
				.filter(ConverterUtils::isWeekday)
				.collect(Collectors.toList());
	}

	private List<VEvent> getSpecialEvents(ICalendar ical)
	{
		return ical.getEvents()
				.stream()
				.filter(e -> !ConverterUtils.isWeekday(e))
				.collect(Collectors.toList());
	}

	/**
	 * Lookup is by slot name, and the cast assumes the matching child is a BDailySchedule. The
	 * typespec matters only when the special is created; later events for the same parent ignore
	 * theirs.
	 */
	private BDailySchedule getSpecialEvent(String name, BAbstractSchedule[] children, String typeSpec, VEvent event)
	{
		// Find the daily schedule
		for(BAbstractSchedule s : children)
		{
			if (s.getName().equals(name))
			{
				return (BDailySchedule) s;
			}
		}

		// Not found, create new daily schedule
		BDailySchedule newSchedule = new BDailySchedule();
		if (CloudLinkConstants.DATE_SCHEDULE_TS.equals(typeSpec))
		{
			// Only date and date range specials take their days definition from the event itself.
			// Custom, week-and-day and reference types get new empty components.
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
			newSchedule.setDays(new BCustomSchedule());
		}
		else if (CloudLinkConstants.WEEK_AND_DAY_SCHEDULE_TS.equals(typeSpec))
		{
			newSchedule.setDays(new BWeekAndDaySchedule());
		}
		else if (CloudLinkConstants.SCHEDULE_REFERENCE_TS.equals(typeSpec))
		{
			newSchedule.setDays(new BScheduleReference());
		}
		else
		{
			// An unknown typespec is only logged, and the new daily schedule keeps its default
			// days component.
			log.log(Level.INFO, String.format("Invalid type %s of days component defined for schedule %s: ", typeSpec, name));
		}
		return newSchedule;
	}

	/**
	 * The summary is expected as "<combo display name> <child name>". For example, with combo
	 * "Monday" and summary "Monday Occupied", childName is "Occupied", which becomes the display
	 * name of ts's slot in its parent. A missing or empty summary, or one without the prefix and
	 * space, leaves the name unchanged.
	 */
	private static void setDisplayName(BTimeSchedule ts, BAbstractSchedule combo, VEvent event)
	{
		Summary summary = event.getSummary();
		if( summary == null ) return;
		String compositeName = summary.getValue();
		if (compositeName == null || compositeName.isEmpty())
		{
			return;
		}

		// Ensure it starts with combo name
		Context cx = new BasicContext();
		String comboDisplayName = combo.getDisplayName(cx);
		if (compositeName.startsWith(comboDisplayName + " "))
		{
			String childName = compositeName.substring(comboDisplayName.length() + 1);
			Property parentProp = ts.getPropertyInParent();

			// Update if a parent prop exists
			if (parentProp != null)
			{
				BAbstractSchedule parent = (BAbstractSchedule)ts.getParent();
				// The display name is set on the parent, keyed by the slot property, not on ts
				// itself.
				parent.setDisplayName(parentProp, BFormat.make(childName), cx);
			}
		}
	}

//////////////////////////
// Attributes
//////////////////////////

	private final TimeScheduleReverter timeScheduleReverter = new TimeScheduleReverter();
	/**
	 * The reverters are instance fields and are shared across all revert calls on this reverter.
	 */
	private final DateScheduleReverter dateScheduleReverter = new DateScheduleReverter();
	private final DateRangeScheduleReverter dateRangeScheduleReverter = new DateRangeScheduleReverter();

	/**
	 * The logger is static and package-visible, so every instance writes to the same
	 * "cloudLink.channel.schedule" channel.
	 */
	final static Logger log = Logger.getLogger( "cloudLink.channel.schedule" );
}
