package com.tridium.cloudLink.schedule.converter;

import biweekly.property.CalendarScale;
import biweekly.property.Method;

import com.tridium.cloudLink.schedule.plugin.AlwaysEffective;
import com.tridium.cloudLink.schedule.plugin.CalName;
import com.tridium.cloudLink.schedule.plugin.NiagaraClass;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;

import java.io.IOException;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BasicContext;
import javax.baja.util.BTypeSpec;

/**
 * Default schedule converter: fills in the calendar-level properties
 */
public class DefaultScheduleConverter
  implements IScheduleConverter<ScheduleVCalendar>
{

  /**
   * Master dispatcher. Subclasses use it to convert nested schedules through the same converter
   * table.
   */
  protected ScheduleConverter master;

  // ============================================================================
  // Constructor
  // ============================================================================

  public DefaultScheduleConverter(ScheduleConverter masterConverter)
  {
    master = masterConverter;
  }

  // ============================================================================
  // IScheduleConverter
  // ============================================================================

  /**
   * Default converter canConvert method
   *
   * @param schedule The schedule
   * @return true if we can convert the schedule
   */
  @Override
  public boolean canConvert(BAbstractSchedule schedule)
  {
    // Accepts any non-null schedule. Subclasses narrow this, and the guard in convert calls the
    // overridden version.
    return schedule != null;
  }

  /**
   * Sets the calendar-level properties of the iCal calendar from the schedule
   *
   * @param schedule The schedule
   * @param ical     The Ical calendar
   * @return the given calendar
   * @throws IOException if the conversion failed
   */
  @Override
  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical)
    throws IOException
  {
    // canConvert is virtual, so a subclass calling super.convert is rejected here unless its own
    // canConvert accepts the schedule. A null calendar always throws.
    if(!canConvert(schedule) || ical == null)
    {
      throw new IllegalArgumentException("Cannot apply default schedule converter");
    }
    ical.setProductId("-//Tridium//NONSGML Niagara Schedules v1.2//EN");
    ical.setCalName(new CalName(schedule.getDisplayName(new BasicContext())));
    ical.setCalendarScale(CalendarScale.gregorian());
    ical.setMethod(Method.publish());
    // Every call overwrites these properties. Converting a second schedule into the same calendar
    // replaces the first schedule's values.
    ical.setAlwaysEffective(new AlwaysEffective(schedule.getAlwaysEffective()));

    // Stores the schedule's encoded type spec on the calendar alongside the properties above.
    String typeSpec = BTypeSpec.make(schedule.getType()).encodeToString();
    NiagaraClass niagaraClass = new NiagaraClass(typeSpec);
    ical.setNiagaraClass(niagaraClass);
    return ical;
  }
}
