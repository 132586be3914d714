package com.tridium.cloudLink;

import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.tag.Id;
import javax.baja.util.BDaysOfWeekBits;

/**
 * Constants shared across the cloudLink module: the Niagara Cloud (nc) tag ids, channel types,
 * default backup trigger and the type specs that the schedule converters write.
 */
public final class CloudLinkConstants
{
  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final BIDataValue EMPTY_CLOUD_ID = BString.DEFAULT;
  public static final CompletableFuture<?>[] EMPTY_COMP_FUTURE_ARRAY = new CompletableFuture<?>[0];

  // Niagara Cloud tags
  public static final Id CLOUD_ID = Id.newId("nc", "cloudId");
  public static final Id TELEMETRY_ID = Id.newId("nc", "telemetryId");
  public static final String ESCAPED_TELEMETRY_ID_TAG = SlotPath.escape(TELEMETRY_ID.getQName());
  public static final Id EXCLUDED = Id.newId("nc", "excluded");
  public static final Id DATA_TYPE = Id.newId("nc", "dataType");
  public static final Id WRITABLE_LEVELS = Id.newId("nc", "writableLevels");
  public static final Id MAX_WRITE_DURATION = Id.newId("nc", "maxWriteDuration");

  /** A cloudId in the canonical UUID form. */
  public static final Pattern UUID_PATTERN =
    Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

  // Channel types
  public static final String CLOUD_LINK_CHANNEL_MESSAGING = "Messaging";
  public static final String CLOUD_LINK_CHANNEL_NULL = "Null";

  /** Backups run on Sundays at 3:00, spread over four hours, until moved to a random day. */
  public static final BDailyTriggerMode DEFAULT_TRIGGER_MODE =
    BDailyTriggerMode.make(BTime.make(3, 0, 0), BDaysOfWeekBits.sunday, BRelTime.makeHours(4));
  public static final BTimeTrigger DEFAULT_TIME_TRIGGER = new BTimeTrigger(DEFAULT_TRIGGER_MODE);

  public static final TypeInfo NIAGARA_SYSTEM_HISTORY_IMPORT_TYPEINFO = TypeInfo.make("niagaraDriver:NiagaraSystemHistoryImport");

  // Type specs as the schedule converters write them
  public static final String FLOAT_TS = "baja:Float";
  public static final String BOOLEAN_SCHEDULE_TS = "schedule:BooleanSchedule";
  public static final String NUMERIC_SCHEDULE_TS = "schedule:NumericSchedule";
  public static final String ENUM_SCHEDULE_TS = "schedule:EnumSchedule";
  public static final String STRING_SCHEDULE_TS = "schedule:StringSchedule";
  public static final String CUSTOM_SCHEDULE_TS = "schedule:CustomSchedule";
  public static final String DATE_SCHEDULE_TS = "schedule:DateSchedule";
  public static final String DATE_RANGE_SCHEDULE_TS = "schedule:DateRangeSchedule";
  public static final String WEEKDAY_SCHEDULE_TS = "schedule:WeekdaySchedule";
  public static final String WEEK_AND_DAY_SCHEDULE_TS = "schedule:WeekAndDaySchedule";
  public static final String SCHEDULE_REFERENCE_TS = "schedule:ScheduleReference";

  private CloudLinkConstants() {}
}
