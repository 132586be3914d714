/*
 * Has biweekly build a ScheduleVEvent for each VEVENT it reads, so events get the schedule
 * accessors and validation.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.io.scribe.component.ICalComponentScribe;

public class ScheduleVEventScribe extends ICalComponentScribe<ScheduleVEvent>
{
  public ScheduleVEventScribe()
  {
    super( ScheduleVEvent.class, "VEVENT" );
  }

  @Override
  protected ScheduleVEvent _newInstance()
  {
    return new ScheduleVEvent();
  }
}
