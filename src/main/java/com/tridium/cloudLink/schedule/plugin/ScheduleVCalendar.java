/*
 * Holds a schedule calendar as a biweekly ICalendar with typed accessors for the Niagara-specific
 * top-level properties. Each getter returns the first property of its class, and each setter
 * replaces every property of that class. Parsing builds it through ScheduleVCalendarScribe, and
 * its events come back as ScheduleVEvent components. Validation adds cardinality warnings for the
 * custom properties on top of the standard iCalendar checks.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.ICalendar;
import biweekly.ValidationWarning;
import biweekly.component.ICalComponent;
import biweekly.component.VJournal;
import biweekly.property.CalendarScale;
import biweekly.property.ICalProperty;
import biweekly.property.Method;
import biweekly.property.Uid;

import java.util.List;
import java.util.logging.Logger;

public class ScheduleVCalendar extends ICalendar
{
  public AlwaysEffective getAlwaysEffective()
  {
    // getProperty yields the first AlwaysEffective on the calendar, or null when none is set;
    // every getter below follows this same pattern for its own class.
    return getProperty(AlwaysEffective.class);
  }

  public void setAlwaysEffective( AlwaysEffective alwaysEffective )
  {
    // setProperty swaps out every existing AlwaysEffective for this one, and passing null removes
    // them all; the other setters behave the same way, so through these methods each custom
    // property ends up with at most one value.
    setProperty( AlwaysEffective.class, alwaysEffective );
  }

  public CalName getCalName()
  {
    return getProperty( CalName.class );
  }

  public void setCalName( CalName calName )
  {
    setProperty( CalName.class, calName );
  }

  public CleanupExpiredEvents getCleanupExpiredEvents()
  {
    return getProperty(CleanupExpiredEvents.class);
  }

  public void setCleanupExpiredEvents(CleanupExpiredEvents cleanupExpiredEvent)
  {
    setProperty( CleanupExpiredEvents.class, cleanupExpiredEvent);
  }

  public DefaultOutput getDefaultOutput()
  {
    return getProperty(DefaultOutput.class);
  }

  public void setDefaultOutput(DefaultOutput defaultOutput )
  {
    setProperty( DefaultOutput.class, defaultOutput );
  }

  public EffectiveValue getEffectiveValue()
  {
    return getProperty(EffectiveValue.class);
  }

  public void setEffectiveValue(EffectiveValue effectiveValue )
  {
    setProperty( EffectiveValue.class, effectiveValue );
  }

  public Facets getFacets()
  {
    return getProperty( Facets.class );
  }

  public void setFacets( Facets facets )
  {
    setProperty( Facets.class, facets );
  }

  public NiagaraClass getNiagaraClass()
  {
    return getProperty( NiagaraClass.class );
  }

  public void setNiagaraClass( NiagaraClass niagaraClass )
  {
    setProperty( NiagaraClass.class, niagaraClass );
  }

  public RangeEndDayOfMonth getRangeEndDayOfMonth()
  {
    return getProperty( RangeEndDayOfMonth.class );
  }

  public void setRangeEndDayOfMonth(RangeEndDayOfMonth day)
  {
    setProperty( RangeEndDayOfMonth.class, day );
  }

  public RangeEndDayOfWeek getRangeEndDayOfWeek()
  {
    return getProperty( RangeEndDayOfWeek.class );
  }

  public void setRangeEndDayOfWeek(RangeEndDayOfWeek dow)
  {
    setProperty( RangeEndDayOfWeek.class, dow );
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
    setProperty( RangeEndYear.class, day );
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

  public void setRangeStartDayOfWeek(RangeStartDayOfWeek dow)
  {
    setProperty( RangeStartDayOfWeek.class, dow );
  }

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
    return getProperty( RangeStartYear.class );
  }

  public void setRangeStartYear(RangeStartYear day)
  {
    setProperty(RangeStartYear.class, day);
  }

  public ScanLimit getScanLimit()
  {
    return getProperty( ScanLimit.class );
  }

  public void setScanLimit( ScanLimit scanLimit )
  {
    setProperty( ScanLimit.class, scanLimit );
  }

  public Union getUnion()
  {
    return getProperty( Union.class );
  }

  public void setUnion( Union union )
  {
    setProperty( Union.class, union );
  }

  public List<ScheduleVEvent> getScheduleEvents()
  {
    // Gives an empty list rather than null when the calendar holds no ScheduleVEvent components.
    return getComponents(ScheduleVEvent.class);
  }

  public void addJournalToEmptyCalendar()
  {
    // Acts only when no ScheduleVEvent is present, so it must run after events are added; each
    // call on a calendar that still has no events adds another journal.
    if ( getScheduleEvents().isEmpty() )
    {
      VJournal journal = new VJournal();
      journal.setSummary( "There are no events in this calendar." );
      addJournal( journal );
    }
  }

  // Overrides

  @Override
  protected void validate(List<ICalComponent> components, ICalVersion version,
                        List<ValidationWarning> warnings)
  {
    // Standard iCalendar warnings are collected first, and the schedule-specific checks then
    // append to the same list.
    super.validate(components, version, warnings);

    PluginUtils.checkStandardRequired( this, warnings, Uid.class );

    // CalName and NiagaraClass must each appear exactly once; zero or two of either adds a warning
    // rather than throwing.
    checkRequiredCardinality( warnings, CalName.class, NiagaraClass.class );
    // These four may be absent but add a warning if repeated, for example two Union properties.
    checkOptionalCardinality( warnings, AlwaysEffective.class, CalendarScale.class, Method.class, Union.class );

    // EffectiveValue gets no cardinality check; its presence only triggers the log line below and
    // adds no warning.
    List<? extends ICalProperty> props = getProperties(EffectiveValue.class);

    if ( !props.isEmpty() )
    {
      log.info("Schedule Effective Value top level property set by incoming ICS; this will override schedule configuration.");
    }
  }

  /**
   * Static logger under the channel's schedule name, used by validate in this file.
   */
  final static Logger log = Logger.getLogger("cloudLink.channel.schedule");
}
