/*
 * Builds an alarm-count snapshot from the alarm database: for each source with open alarms it
 * counts that source's open records by acknowledgement state and adds one entry per source. The
 * same counts are summed into a final "station" entry, which also carries the database's total
 * record count. The count arrays are fields reused by each call and reset before use. If the
 * database read fails, the error is logged and the event still ends with the station entry,
 * holding whatever was summed before the failure.
 */
package com.tridium.cloudLink.alarm;

import com.tridium.cloudLink.util.AlarmUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSource;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

public class AlarmCounter
{
  public AlarmCountEvent countAlarms()
  {
    AlarmCountEvent alarmCountEvent = new AlarmCountEvent();
    BAlarmService alarmService = getAlarmService();

    // Default parent source (station)
    SingleAlarmCounts stationCounts = new SingleAlarmCounts(STATION_ID);

    // Used to aggregate.
    Arrays.fill(totals, 0);

    try (AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null))
    {
      log.fine("Starting the alarm counter.");

      // This is the connection's whole record count, not a sum of the ack-state counts below.
      stationCounts.set("total", conn.getRecordCount());

      for (Cursor<BAlarmSource> sources = conn.getOpenAlarmSources(); sources.next();)
      {
        BAlarmSource source = sources.get();
        // Each entry is keyed by AlarmUtil's id for the source's current alarm.
        String sourceId = AlarmUtil.getSourceId(source.getCurrentAlarm());
        BOrdList ordList = source.getSourceOrdList();

        Cursor<BAlarmRecord> openAlarmsForSource = conn.getOpenAlarmsForSource(ordList);

        // Reset alarm count
        Arrays.fill(singles, 0);

        for (; openAlarmsForSource.next(); )
        {
          BAlarmRecord alarmRecord = openAlarmsForSource.get();

          // Count by the ordinal of the ack state.
          int ord = alarmRecord.getAckState().getOrdinal();
          // The ordinal is used directly as the index, so the arrays are sized to the full
          // ack-state range. Example: ordinals 1, 1, 0 give singles {1, 2, 0, ...}.
          singles[ord]++;
        }

        SingleAlarmCounts countsForSource = new SingleAlarmCounts(sourceId);
        // Only the first ackStates.length indexes are reported, and the tag at index i gets the
        // count for ordinal i. For the example above, ackStates[0] gets 1 and ackStates[1] gets 2,
        // and both also add to totals.
        for (int i = 0; i < ackStates.length; i++)
        {
          countsForSource.set(ackStates[i], singles[i]);
          totals[i] += singles[i];
        }

        alarmCountEvent.add(countsForSource);
      }

    } catch (IOException | AlarmException ex)
    {
      // The stack trace is attached only when FINE logging is enabled.
      log.log(Level.INFO, "Cannot read alarms from Database for counting.", (log.isLoggable(Level.FINE) ? ex : null));
    }

    // Each index maps to names in the array.
    for (int i = 0; i < ackStates.length; i++)
    {
      // These totals cover only the sources counted before any failure.
      stationCounts.set(ackStates[i], totals[i]);
    }

    // Add the root alarm service as source "station"
    alarmCountEvent.add(stationCounts);
    log.fine("Alarm counts: " + alarmCountEvent.getSources());
    log.fine("Finished counting alarms.");
    return alarmCountEvent;
  }

  /**
   * Looks up the service on first use and caches it for later calls.
   */
  private BAlarmService getAlarmService()
  {
    if (alarmService == null)
    {
      alarmService = (BAlarmService)Sys.getService( BAlarmService.TYPE );
    }
    return alarmService;
  }

  private final int[] singles = new int[BAckState.DEFAULT.getRange().getOrdinals().length];
  private final int[] totals = new int[BAckState.DEFAULT.getRange().getOrdinals().length];
  private static final String[] ackStates = {BAckState.acked.getTag(),
    BAckState.unacked.getTag(),
    BAckState.ackPending.getTag()};
  private BAlarmService alarmService;

  public final static Logger log = Logger.getLogger("cloudLink.channel.alarm");
  private static final String STATION_ID = "station";
  private static final String TOTAL_KEY = "total";
}
