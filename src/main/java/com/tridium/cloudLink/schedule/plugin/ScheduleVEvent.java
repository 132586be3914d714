/*
 * Represents one schedule event as a biweekly VEvent with typed accessors for the Niagara date,
 * range and value properties; getters return the first property of a class and setters replace
 * them all. Validation adds cardinality rules to the standard checks and picks which date fields
 * are required from the NiagaraClass value. getLastOccurrence reduces the recurrence rule to one
 * end date, using NO_END_DATE when the rule never ends.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.ValidationWarning;
import biweekly.component.ICalComponent;
import biweekly.component.VEvent;
import biweekly.property.DateStart;
import biweekly.property.Method;
import biweekly.property.RecurrenceRule;
import biweekly.util.ICalDate;
import biweekly.util.Recurrence;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.tridium.cloudLink.CloudLinkConstants;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleVEvent extends VEvent
{
  public ScheduleVEvent() { super(); }

  public ScheduleVEvent( ScheduleVEvent original )
  {
    super( original );
  }

  public AlwaysEffective getAlwaysEffective()
  {
    // Returns null when the event has no AlwaysEffective; the other getters here behave alike for
    // their own property class.
    return getProperty(AlwaysEffective.class);
  }

  public void setAlwaysEffective( AlwaysEffective alwaysEffective )
  {
    setProperty( AlwaysEffective.class, alwaysEffective );
  }

  public DayOfMonth getDayOfMonth()
  {
    return getProperty( DayOfMonth.class );
  }

  public void setDayOfMonth(DayOfMonth day)
  {
    setProperty( DayOfMonth.class, day );
  }

  public DayOfWeek getDayOfWeek()
  {
    return getProperty( DayOfWeek.class );
  }

  public void setDayOfWeek(DayOfWeek dow)
  {
    setProperty(DayOfWeek.class, dow);
  }

  public NiagaraClass getNiagaraClass()
  {
    return getProperty( NiagaraClass.class );
  }

  public void setNiagaraClass( NiagaraClass niagaraClass )
  {
    setProperty( NiagaraClass.class, niagaraClass );
  }

  public EffectiveValue getEffectiveValue()
  {
    return getProperty(EffectiveValue.class);
  }

  public void setEffectiveValue(EffectiveValue effectiveValue )
  {
    setProperty( EffectiveValue.class , effectiveValue);
  }

  public Month getMonth()
  {
    return getProperty( Month.class );
  }

  public void setMonth(Month month)
  {
    setProperty( Month.class, month );
  }

  public Parent getParent()
  {
    return getProperty(Parent.class);
  }

  public void setParent(Parent parent )
  {
    setProperty( Parent.class, parent );
  }

  public RangeEndDayOfMonth getRangeEndDayOfMonth()
  {
    return getProperty( RangeEndDayOfMonth.class );
  }

  public void setRangeEndDayOfMonth(RangeEndDayOfMonth day)
  {
    setProperty(RangeEndDayOfMonth.class, day);
  }

  public RangeEndDayOfWeek getRangeEndDayOfWeek()
  {
    return getProperty( RangeEndDayOfWeek.class );
  }

  public void setRangeEndDayOfWeek(RangeEndDayOfWeek dow)
  {
    setProperty(RangeEndDayOfWeek.class, dow);
  }

  public RangeEndMonth getRangeEndMonth()
  {
    return getProperty( RangeEndMonth.class );
  }

  public void setRangeEndMonth(RangeEndMonth day)
  {
    setProperty(RangeEndMonth.class, day);
  }

  public RangeEndYear getRangeEndYear()
  {
    return getProperty(RangeEndYear.class);
  }

  public void setRangeEndYear(RangeEndYear day)
  {
    setProperty(RangeEndYear.class, day);
  }

  public RangeStartDayOfMonth getRangeStartDayOfMonth()
  {
    return getProperty( RangeStartDayOfMonth.class );
  }

  public void setRangeStartDayOfMonth(RangeStartDayOfMonth day)
  {
    setProperty( RangeStartDayOfMonth.class, day );
  }

  public RangeStartDayOfWeek getRangeStartDayOfWeek()
  {
    return getProperty( RangeStartDayOfWeek.class );
  }

  public void setRangeStartDayOfWeek(RangeStartDayOfWeek dow) { setProperty( RangeStartDayOfWeek.class, dow ); }

  public RangeStartMonth getRangeStartMonth()
  {
    return getProperty( RangeStartMonth.class );
  }

  public void setRangeStartMonth(RangeStartMonth day)
  {
    setProperty( RangeStartMonth.class, day );
  }

  public RangeStartYear getRangeStartYear()
  {
    return getProperty(RangeStartYear.class);
  }

  public void setRangeStartYear(RangeStartYear day) { setProperty( RangeStartYear.class, day); }

  public WeekOfMonth getWeekOfMonth()
  {
    return getProperty( WeekOfMonth.class );
  }

  public void setWeekOfMonth(WeekOfMonth wom)
  {
    setProperty( WeekOfMonth.class, wom );
  }

  public Year getYear()
  {
    return getProperty( Year.class );
  }

  public void setYear(Year year) { setProperty( Year.class, year ); }

  // Overrides

  @Override
  protected void validate(List<ICalComponent> components, ICalVersion version,
                        List<ValidationWarning> warnings)
  {
    // Base VEvent checks run first, and the schedule checks add to the same warning list.
    super.validate(components, version, warnings);

    // Index 0 of the component hierarchy is the root calendar, so the Method test looks at the
    // enclosing ICalendar, not at this event.
    ICalComponent ical = components.get(0);
    if ( ical.getProperty( Method.class ) != null )
    {
      // When the calendar has a Method, DateStart must appear exactly once on this event.
      checkRequiredCardinality( warnings, DateStart.class );
    }

    // Every schedule event needs exactly one each of EffectiveValue, NiagaraClass and Parent,
    // whatever its kind.
    checkRequiredCardinality( warnings, EffectiveValue.class, NiagaraClass.class, Parent.class );
    checkOptionalCardinality( warnings, AlwaysEffective.class );

    NiagaraClass niagaraClass = this.getNiagaraClass();
    // With NiagaraClass missing, the warning above is the only result and no kind-specific fields
    // are checked.
    if (niagaraClass != null)
    {
      String propertyValue = niagaraClass.getValue();
      if ( CloudLinkConstants.DATE_RANGE_SCHEDULE_TS.equals( propertyValue ) )
      {
        // A date-range event needs each of the six start and end parts exactly once; the
        // day-of-week range parts are not checked at all.
        checkRequiredCardinality( warnings,
            RangeStartYear.class, RangeStartMonth.class, RangeStartDayOfMonth.class,
            RangeEndYear.class, RangeEndMonth.class, RangeEndDayOfMonth.class );
      }
      else if ( CloudLinkConstants.DATE_SCHEDULE_TS.equals( propertyValue ) )
      {
        // A single-date event needs one Year, Month and DayOfMonth; any other NiagaraClass value
        // gets no date-field checks.
        checkRequiredCardinality( warnings, Year.class, Month.class, DayOfMonth.class );
      }
    }
  }

  @SuppressWarnings( "deprecated" )
  public ICalDate getLastOccurrence()
  {
    // Requires DateStart to be set; its value is the answer when there is no usable recurrence.
    ICalDate firstOcurrence = getDateStart().getValue();

    RecurrenceRule recurrenceRule = getRecurrenceRule();
    if ( recurrenceRule == null )
    {
      return firstOcurrence;
    }

    Recurrence recurrence = recurrenceRule.getValue();
    if ( recurrence == null )
    {
      return firstOcurrence;
    }

    ICalDate until = recurrence.getUntil();
    if ( until != null )
    {
      // An explicit UNTIL is returned as is, without checking whether an occurrence actually falls
      // on it.
      return until;
    }

    Integer count = recurrence.getCount();
    if (count == null)
    {
      // With neither UNTIL nor COUNT the rule repeats forever, which is signalled by NO_END_DATE.
      return NO_END_DATE;
    }

    Date last = getDateStart().getValue();

    // The iterator starts at DTSTART in the JVM default time zone and stops after COUNT dates, so
    // the loop ends holding the last one. For example, a weekly rule with COUNT=3 starting on a
    // Monday yields that Monday and the next two, and the third is returned. The cost grows with
    // COUNT.
    DateIterator iterator = recurrence.getDateIterator( last, TimeZone.getDefault() );
    while (iterator.hasNext())
    {
      last = iterator.next();
    }

    return new ICalDate(last);
  }

  /**
   * Sentinel at millisecond 0 of the epoch.
   */
  public static final ICalDate NO_DATE = new ICalDate( new Date( 0L ) );
  /**
   * Latest representable Date, returned for rules that never end, so it sorts after any real end
   * date.
   */
  public static final ICalDate NO_END_DATE = new ICalDate( new Date( Long.MAX_VALUE ) );

}
