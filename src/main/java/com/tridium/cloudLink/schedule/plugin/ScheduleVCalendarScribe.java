/*
 * Has biweekly build a ScheduleVCalendar for each VCALENDAR component, so parsed calendars expose
 * the schedule accessors and validation.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.io.scribe.component.ICalComponentScribe;

public class ScheduleVCalendarScribe extends ICalComponentScribe<ScheduleVCalendar>
{
    public ScheduleVCalendarScribe()
    {
        super( ScheduleVCalendar.class, "VCALENDAR" );
    }

    @Override
    protected ScheduleVCalendar _newInstance()
    {
        return new ScheduleVCalendar();
    }
}
