package com.tridium.cloudLink.schedule.converter;

import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDayOfMonthSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BEnumSetSchedule;
import javax.baja.schedule.BMonthSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BStringSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.schedule.BWeekOfMonthSchedule;
import javax.baja.schedule.BWeekSchedule;
import javax.baja.schedule.BWeekdaySchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.schedule.BYearSchedule;

/**
 * Master converter: dispatch a conversion to the correct converter
 *
 */
public class ScheduleConverter {

    // Fallback converter for schedules with no more specific converter
    private final DefaultScheduleConverter DEFAULT = new DefaultScheduleConverter(this);

    // Known mappings of classes to converters
    private final LinkedHashMap<Class<? extends BAbstractSchedule>, IScheduleConverter<ScheduleVCalendar>> converters = new LinkedHashMap<>();

    // Supported schedule types
    private Set<Class<? extends BAbstractSchedule>> scheduleTypes;

    {
        // IMPORTANT: The order of insertion matters:
        //
        // The first entry in this list that "is" the schedule, in the code
        // analogue of var instanceof TypeToClaim , determines which converter is used

        //Primitive
        converters.put(BBooleanSchedule.class, new BooleanScheduleConverter(this));
        // Value-type schedules come first, so they are claimed before any broader entry further
        // down that they may also be instances of.
        converters.put(BEnumSchedule.class, new EnumScheduleConverter(this));
        converters.put(BNumericSchedule.class, new NumericScheduleConverter(this));
        converters.put(BStringSchedule.class, new StringScheduleConverter(this));

        //Top-Level Type only
        converters.put(BWeeklySchedule.class, new WeeklyScheduleConverter(this));
        // Dispatch stops at the first isInstance match. Each key must come after every more
        // specific type it is a supertype of, or its converter would claim those subtypes.
        converters.put(BCalendarSchedule.class, new CalendarScheduleConverter(this));
        converters.put(BCustomSchedule.class, new CustomScheduleConverter(this));
        converters.put(BDateSchedule.class, new DateScheduleConverter(this));
        converters.put(BDaySchedule.class, new DayScheduleConverter(this));
        converters.put(BDailySchedule.class, new DailyScheduleConverter(this));
        converters.put(BWeekSchedule.class, new WeekScheduleConverter(this));
        converters.put(BWeekAndDaySchedule.class, new WeekAndDayScheduleConverter(this));
        converters.put(BControlSchedule.class, new ControlScheduleConverter(this));

        // Also Top-level; however contains EnumSets so they are special
        converters.put(BDayOfMonthSchedule.class, new DayOfMonthScheduleConverter(this));    // EnumSet<Days>
        // These sit above the generic BEnumSetSchedule entry. Any of them that is an enum-set
        // schedule gets its own converter.
        converters.put(BMonthSchedule.class, new MonthScheduleConverter(this));          // EnumSet<Months>
        converters.put(BWeekdaySchedule.class, new WeekdayScheduleConverter(this));        // EnumSet<DaysOfWeek>
        converters.put(BWeekOfMonthSchedule.class, new WeekOfMonthScheduleConverter(this));    // EnumSet<Weeks>

        //Composite/Helper
        converters.put(BCompositeSchedule.class, new CompositeScheduleConverter(this));
        // Helper schedules are reached through the master when a parent converts its children, as
        // DayScheduleConverter does for BTimeSchedule.
        converters.put(BDateRangeSchedule.class, new DateRangeScheduleConverter(this));
        converters.put(BTimeSchedule.class, new TimeScheduleConverter(this));
        converters.put(BYearSchedule.class, new YearScheduleConverter(this));

        //Possible Helper
        converters.put(BEnumSetSchedule.class, new EnumSetScheduleConverter(this));
        // DEFAULT is declared above this initializer block, and Java runs field initializers and
        // instance blocks in textual order, so DEFAULT is already set when stored as the final
        // catch-all. Each converter receives this object before construction ends, so their
        // constructors should only store it.
        converters.put(BScheduleReference.class, new ScheduleReferenceConverter(this));

        //Default is catch-all, so it goes last
        converters.put(BAbstractSchedule.class, DEFAULT);

        // Once all schedules are added, assign the supported types.
        scheduleTypes = converters.keySet();
    }

    /**
     * This method locates and executes the appropriate IScheduleConverter instance for the given schedule type.  Most
     * times, this will be one of the schedule-specific converters, but if no converters can be
     * found for a particular type, the DefaultScheduleConverter instance is applied.
     *
     * @param schedule The schedule being converted to iCal
     * @param ical     The iCal calendar object
     * @return The converted iCal calendar
     * @throws IOException on error writing iCal
     */
    public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
            throws IOException {
        // iterating over the stored schedule types in insertion order. The converter of the first type the
        // schedule is an instance of will be used.
        for (Class<? extends BAbstractSchedule> supportedType : scheduleTypes) {
            // scheduleTypes is the map's key set, iterated in insertion order. Every key maps to a
            // converter, so the getOrDefault fallback is never taken here. Every non-null schedule
            // matches at least the BAbstractSchedule entry.
            if (supportedType.isInstance(schedule)) {
                // dispatch to the first matching converter
                return converters.getOrDefault(supportedType, DEFAULT).convert(schedule, ical);
            }
        }

        // Reached only for a null schedule, since isInstance(null) is false. The default converter
        // then throws IllegalArgumentException.
        return DEFAULT.convert(schedule, ical);
    }
}
