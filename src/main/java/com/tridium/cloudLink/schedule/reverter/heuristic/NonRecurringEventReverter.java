/*
 * Turns one event into a date schedule fixed to the calendar day of its start, read in the local
 * default time zone, with the time of day dropped.
 */
package com.tridium.cloudLink.schedule.reverter.heuristic;

import com.tridium.cloudLink.schedule.plugin.ScheduleVEvent;
import com.tridium.cloudLink.schedule.reverter.IVEventReverter;

import java.util.Calendar;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDateSchedule;

public class NonRecurringEventReverter implements IVEventReverter<ScheduleVEvent> {

  /**
   * Reverts a non-recurring event into a BDateSchedule
   */
  @Override
  public BAbstractSchedule revert(final ScheduleVEvent event) {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(event.getDateStart().getValue()); // event start assumed to be unique

    BDateSchedule schedule = new BDateSchedule();
    schedule.setYear(cal.get(Calendar.YEAR));
    // The zero-based Calendar month is passed to setMonth unchanged.
    schedule.setMonth(cal.get(Calendar.MONTH));
    schedule.setDay(cal.get(Calendar.DAY_OF_MONTH));

    return schedule;
  }

}
