package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.alarm.BCloudAlarmAcknowledger;
import com.tridium.cloudLink.msg.AckAlarmResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;

/**
 * Base class for Acknowledge Alarm commands
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "acknowledger",
  type = "BCloudAlarmAcknowledger",
  defaultValue = "new BCloudAlarmAcknowledger()",
  flags = 5
)
public abstract class BAckAlarmCommand
  extends BCommand
{
  ////////////////////////////////////////////////////////////////
// Property "acknowledger"
////////////////////////////////////////////////////////////////

  
    /**
     * Slot for the {@code acknowledger} property.
     * @see #getAcknowledger
     * @see #setAcknowledger
     */
    @Generated
    public static final Property acknowledger = newProperty(5, new BCloudAlarmAcknowledger(), null);
  
    /**
     * Get the {@code acknowledger} property.
     * @see #acknowledger
     */
    @Generated
    public BCloudAlarmAcknowledger getAcknowledger() { return (BCloudAlarmAcknowledger)get(acknowledger); }
  
    /**
     * Set the {@code acknowledger} property.
     * @see #acknowledger
     */
    @Generated
    public void setAcknowledger(BCloudAlarmAcknowledger v) { set(acknowledger, v, null); }

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BAckAlarmCommand.class);

  public static final String ALARM_SOURCE_NOT_FOUND_MESSAGE = "The alarm source component id %s is not found";
  private final static String ackAppId = "CloudAcknowledgerAppID";
  private final static String ackAppName = "CloudAcknowledgerName";

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // acknowledge only the requested alarm, not the other alarms from the same source
    getAcknowledger().setAckAlarmsFromSameSource(false);
  }

  /**
   * Acknowledge an alarm
   * @param messageId the message to identify the command
   * @param alarmId the alarm id to be acknowledged
   * @param cx the current execution context
   * @return the alarm acknowledgment result
   */
  protected AckAlarmResult acknowledgeAlarm(
    String messageId,
    String alarmId,
    String appId,
    String appName,
    Context cx)
  {
    // Format the alarm ID
    BUuid uuid;
    try
    {
      uuid = BUuid.make(alarmId);
    }
    catch (Exception ex)
    {
      log.warning(() -> String.format("Unable to ack alarm, invalid alarm id format %s %s", alarmId, messageId));
      return new AckAlarmResult(
        false,
        "The alarm with id " + alarmId + " has invalid format");
    }

    int totalFailures = getAcknowledger().getTotalAlarmAckedFailures();
    BAlarmService alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    BUser user = cx.getUser();

    try (AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null))
    {
      // Get the alarm record, null if not found
      BAlarmRecord rec = conn.getRecord(uuid);
      if (rec == null)
      {
        log.info(() -> String.format("Unable to ack alarm, Could not find alarm with id %s, message id %s", alarmId, messageId));
        return new AckAlarmResult(
          false,
          "Could not find alarm with id " + alarmId);
      }
      if (!hasAlarmAckPermissions(alarmService, rec, user))
      {
        log.warning(() ->
          String.format(
            "Failure to acknowledge alarm with ID %s due to insufficient permission for user %s, message id %s",
            alarmId,
            user.getUsername(),
            messageId));
        return new AckAlarmResult(
          false,
          String.format("Insufficient permission to acknowledge alarm with ID %s", alarmId));
      }
      if (!rec.isAcknowledged())
      {
        // Try to ack it by first copying the object
        rec = (BAlarmRecord) rec.newCopy(true);
        // Record the acknowledging app in the alarm data
        BFacets ackFacets = BFacets.make(ackAppId, BString.make(appId),
          ackAppName, BString.make(appName)
        );
        BFacets alarmData = rec.getAlarmData();
        rec.setAlarmData(BFacets.make(alarmData, ackFacets));
        String ackBy =
          "Alarm acknowledge attempted by: " +
            user.getFullName() +
            ' ' +
            " (" +
            SlotPath.unescape(user.getName()) +
            ")";
        // The alarm note
        BWriteAlarmCommand.updateNotes(rec, ackBy, appId, appName, cx);
        // Update the record prior to ack
        conn.update(rec);
        actionLog.config(() ->
          String.format(
            "Message id %s: Alarm id %s is being acknowledged by %s",
            messageId,
            alarmId,
            user.getFullName()));
        getAcknowledger().handleAlarm(uuid, user.getFullName());
      }
    }
    catch (Exception ex)
    {
      log.warning(() -> String.format("Failure to acknowledge alarm (%s) %s %s", alarmId, ex, messageId));
      return new AckAlarmResult(
        false,
        String.format("Unable to ack alarm with ID %s, %s", alarmId, ex.getMessage()));
    }
    Boolean success = getAcknowledger().getTotalAlarmAckedFailures() == totalFailures;
    return new AckAlarmResult(
      success,
      (success ? "Acknowledged" : "Unable to acknowledge") + " alarm with id " + alarmId);
  }

  /**
   * Determines if the user has operator or administration rights to acknowledge the alarm.
   * @param alarmService the alarm service
   * @param alarmRec the alarm record from the alarm db
   * @param user the acting user 
   * @return true if the user has permissions. False otherwise.
   */
  private static boolean hasAlarmAckPermissions(BAlarmService alarmService, BAlarmRecord alarmRec, BUser user)
  {
    BAlarmClass alarmClass = alarmService.lookupAlarmClass(alarmRec.getAlarmClass());
    BPermissions permissions = user.getPermissionsFor(alarmClass); 
    return permissions.hasOperatorWrite() || permissions.hasAdminWrite();
  }

  /**
   * Acknowledge alarms for a specified alarm source
   * @param messageId the message to identify the command
   * @param cloudId the id of a point, shadow or a virtual component whose alarms have to be acknowledged.
   * @param cx the current execution context
   * @return the alarms acknowledge result
   *
   */
  protected AckAlarmResult acknowledgeAlarmSource(
    String messageId,
    String cloudId,
    Context cx)
  {
    final List<BOrdList> alarmSourceOrds = new ArrayList<>();
    if (CloudLinkConstants.UUID_PATTERN.matcher(cloudId).matches())
    {
      // cloudId is either a point or installed virtual
      final BIObject entity = CloudLinkUtils.findEntity(messageId, cloudId);
      if (entity == null)
      {
        log.warning(() ->
          String.format(
            "Unable to ack alarm, invalid alarm source component %s %s",
            cloudId,
            messageId));
        return new AckAlarmResult(
          false,
          String.format(ALARM_SOURCE_NOT_FOUND_MESSAGE, cloudId));
      }
      if (entity instanceof BControlPoint)
      {
        // Properly formatted alarm component ID
        // find the point alarm extension ords
        final BPointExtension[] pointExtensions = ((BControlPoint)entity).getExtensions();
        for (BPointExtension extension : pointExtensions)
        {
          if (extension instanceof BAlarmSourceExt)
          {
            final BAlarmSourceExt alarmSourceExt = (BAlarmSourceExt) extension;
            alarmSourceOrds.add(alarmSourceExt.getSourceOrd());
          }
        }
      }
      else if (entity instanceof BIAlarmSource && entity instanceof BINavNode)
      {
        // Implemented by installed virtual components
        // use the nav ord of the alarm source as its source ord.
        final BOrd entityOrd = ((BINavNode) entity).getNavOrd();
        alarmSourceOrds.add(BOrdList.make(entityOrd));
      }
    }
    else
    {
      // invalid point or shadow id format
      // assume the cloudId is a input alarm source
      final BOrd inputOrd = checkAndGetInputAlarmSourceOrd(cloudId, messageId);
      if (inputOrd == BOrd.NULL)
      {
        log.warning(() ->
          String.format(
            "Unable to ack alarm, invalid alarm source component %s %s",
            cloudId,
            messageId));
        return new AckAlarmResult(
          false,
          String.format(ALARM_SOURCE_NOT_FOUND_MESSAGE, cloudId));
      }
      alarmSourceOrds.add(BOrdList.make(inputOrd));
    }
    if (alarmSourceOrds.size() == 0)
    {
      log.warning(() ->
        String.format(
          "Unable to ack alarm, No alarm sources found for the component %s, message id %s",
          cloudId,
          messageId));
      return new AckAlarmResult(
        false,
        "No alarm sources are found for the component " + cloudId);
    }

    final Set<String> messages = new HashSet<>();
    int alarmSourceProcessedCount = 0;
    final BUser user = cx.getUser();
    final BAlarmService alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    try (AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null))
    {
      for (BOrdList alarmSourceOrd : alarmSourceOrds)
      {
        int totalFailures = getAcknowledger().getTotalAlarmAckedFailures();
        // the open alarms for the source from the alarm db
        final Cursor<BAlarmRecord> alarmRecords = conn.getOpenAlarmsForSource(alarmSourceOrd);
        if (alarmRecords.next())
        {
          // only the first open alarm record is acknowledged
          final BAlarmRecord alarmRecord = alarmRecords.get();
          final BUuid alarmId = alarmRecord.getUuid();
          if (!hasAlarmAckPermissions(alarmService, alarmRecord, user))
          {
            log.warning(() ->
              String.format(
                "Failure to acknowledge alarm by source %s and point ID %s due to insufficient permission for user %s, message id %s",
                alarmSourceOrd,
                cloudId,
                user.getUsername(),
                messageId));
            messages.add(
              String.format(
                "Insufficient permission to acknowledge alarms by source %s",
                alarmSourceOrd));
            continue;
          }
          getAcknowledger().handleAlarm(alarmId,user.getFullName() + " (" + SlotPath.unescape(user.getName()) + ")");
          Boolean success = getAcknowledger().getTotalAlarmAckedFailures() == totalFailures;
          if (success)
          {
            alarmSourceProcessedCount++;
          }
          messages.add(
            String.format(
              "%s alarms by source %s",
              success ? "Acknowledged" : "Unable to acknowledge",
              alarmSourceOrd));
        }
        else
        {
          // no alarms found for the specified source
          alarmSourceProcessedCount++;
          messages.add(
            String.format("No ack pending alarms by source %s", alarmSourceOrd));
        }
      }
    }
    catch (Exception ex)
    {
      log.warning(() ->
        String.format(
          "Failure to acknowledge alarm with component id (%s) %s %s",
          cloudId,
          ex,
          messageId));
      return new AckAlarmResult(
        false,
        String.format("Unable to ack alarms with component id %s, %s", cloudId, ex.getMessage()));
    }
    return new AckAlarmResult(
      alarmSourceProcessedCount == alarmSourceOrds.size(),
      String.join(", ", messages));
  }

  /**
   *
   * @param cloudId - The input alarm source ord.
   * @param messageId - The unique ID for the command that is being acted on
   * @return  - The BOrd associated with cloudId if it's a valid alarm source. BOrd.NULL when exception is thrown
   * when the cloudId has invalid format or if it doesn't point to a valid BIAlarmSource.
   */
  private BOrd checkAndGetInputAlarmSourceOrd(String cloudId, String messageId)
  {
    try
    {
      final BOrd ord = BOrd.make(cloudId);
      if (ord.resolve().get() instanceof BIAlarmSource)
      {
        return ord;
      }
      return BOrd.NULL;
    }
    catch (Exception ex)
    {
      log.warning(() ->
        String.format(
          "Invalid input alarm source (%s) %s %s",
          cloudId,
          ex,
          messageId));
      return BOrd.NULL;
    }
  }
}
