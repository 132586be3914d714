/*
 * Writes a control schedule's schedule-level settings onto the calendar as custom properties.
 * After the type check, a tagged cloud id becomes the calendar UID, and the default parent runs.
 * The method then writes the last-modified time, the cleanup flag, the default output with its
 * null status, the encoded facets, the scan limit and the union flag. The calendar converter calls
 * this first and then adds its own events.
 */
package com.tridium.cloudLink.schedule.converter;

import biweekly.util.Duration;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.schedule.plugin.CleanupExpiredEvents;
import com.tridium.cloudLink.schedule.plugin.DefaultOutput;
import com.tridium.cloudLink.schedule.plugin.Facets;
import com.tridium.cloudLink.schedule.plugin.ScanLimit;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.plugin.Union;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;

/**
 * ControlScheduleConverter - BControlSchedule Converter
 *
 */
public class ControlScheduleConverter extends DefaultScheduleConverter
{
  /**
   * Ctor
   *
   * @param masterConverter A reference to the master convertor to enable full schedule
   * export.
   */
  public ControlScheduleConverter(ScheduleConverter masterConverter)
  {
    super(masterConverter);
  }


  public boolean canConvert(BAbstractSchedule schedule)
  {
    return schedule instanceof BControlSchedule;
  }


  public ScheduleVCalendar convert(BAbstractSchedule schedule, ScheduleVCalendar ical) throws IOException
  {
    if(!canConvert(schedule))
    {
      throw new IllegalArgumentException("ControlScheduleConverter invoked on schedule of type " +
        schedule.getClass().getName());
    }

    // When the schedule has no cloud id, this step leaves the UID as it is; it runs before the
    // parent conversion.
    TagUtil.getCloudId(schedule).ifPresent(id -> ical.setUid(id.toString()));

    super.convert(schedule, ical);

    final BControlSchedule controlSchedule = (BControlSchedule)schedule;
    final BAbsTime lastModified = controlSchedule.getLastModified();

    // This is an identity check against the NULL constant; an unset modification time leaves the
    // property off the calendar.
    if(lastModified != BAbsTime.NULL)
    {
      ical.setLastModified(Date.from(Instant.ofEpochMilli(lastModified.getMillis())));
    }

    ical.setCleanupExpiredEvents(new CleanupExpiredEvents(controlSchedule.getCleanupExpiredEvents()));

    final BStatusValue defaultOutputStatusValue = controlSchedule.getDefaultOutput();
    final DefaultOutput defaultOutputProperty = new DefaultOutput(defaultOutputStatusValue.getValueValue());
    final BStatus status = defaultOutputStatusValue.getStatus();
    // The value alone cannot show that the output is null, so the status travels as a NULL-STATUS
    // parameter holding "true" or "false".
    defaultOutputProperty.addParameter("NULL-STATUS", String.valueOf(status.isNull()));
    ical.setDefaultOutput(defaultOutputProperty);

    ical.setFacets(new Facets(controlSchedule.getFacets().encodeToString()));
    // The scan limit is carried as milliseconds, so a limit of 86,400,000 ms becomes a one-day
    // duration.
    final Duration duration = Duration.fromMillis(controlSchedule.getScanLimit().getMillis());
    ical.setScanLimit(new ScanLimit(duration));
    ical.setUnion(new Union(controlSchedule.getUnion()));

    return ical;
  }
}
