package com.tridium.cloudLink.schedule.reverter;

import biweekly.component.VEvent;

import javax.baja.schedule.BAbstractSchedule;

/**
 * Converts a single event of type T into a Baja schedule.
 */
public interface IVEventReverter<T extends VEvent> {

  /**
   * Reverts VEvent to Baja Time Schedule
   *
   * @param event object derived from VEvent
   * @return BAbstractSchedule
   */
  BAbstractSchedule revert(T event);

}
