package com.tridium.cloudLink.command;

import com.tridium.cloudLink.msg.WriteAlarmResult;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;

@NiagaraType
public abstract class BWriteAlarmCommand extends BCommand
{
  @Override
  @Generated
  public Type getType()
  {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BWriteAlarmCommand.class);

  /**
   * For an implementation of {@link BCommand} to be used for more than one message and be executed more than once,
   * it must give every inheriting implementation their own instance of {@link AlarmDbConnection}. This way it can
   * call {@link #openSession} to create the connection using {@link #alarmDbConn}, and then later call
   * {@link #closeSession} to close the connection.
   */
  protected AlarmDbConnection alarmDbConn;
  private BAlarmService alarmService;

  public final static String SUCCESS = "Success";

  /**
   * This method must be called prior to {@link #writeAlarmData}, in order to establish the alarm db connection
   * using the provided context.
   * 
   * @param cx Context required for creating database connection.
   */
  protected void openSession(Context cx)
  {
    if (alarmDbConn == null)
    {
      alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
      alarmDbConn = alarmService.getAlarmDb().getDbConnection(cx);
    }
  }

  /**
   * This method must be called after {@link #writeAlarmData} in order to close the alarm db connection.
   */
  protected void closeSession()
  {
    if (alarmDbConn != null)
    {
      alarmDbConn.close();
      alarmDbConn = null;
      alarmService = null;
    }
  }

  /**
   * Write alarm data to the station's {@link BAlarmService BAlarmService}.
   * 
   * @param messageId The associated message id.
   * @param alarmId The universally unique id of the alarm to update.
   * @param appId The Trident id of the app requesting the update.
   * @param appName The user-friendly name of the app requesting the update.
   * @param alarmDataItems The alarm data to write/update to the alarm.
   * @param cx The user context doing the updating
   * @return key-value pair mapping alarm data item keys to the status of their write result.
   * @throws IllegalStateException if the method is called without first invoking
   * {@link #openSession}.
   * @throws IllegalStateException if a context is not provided.
   * @throws AlarmWriteException if the alarm was unable to be updated for any number of reasons.
   */
  protected Map<String, WriteAlarmResult> writeAlarmData(String messageId, String alarmId, String appId,
                                                         String appName,
                                                         JSONObject alarmDataItems, Context cx)
    throws AlarmWriteException
  {
    if (alarmDbConn == null)
    {
      log.info("A session must be started, to open an alarm database connection, prior to writing alarm data. Message Id: " +
                 messageId);
      throw new IllegalStateException("OpenSession() must be called prior to writeAlarmData().");
    }

    if (cx == null || cx.getUser() == null)
    {
      log.info("A context containing user information must be provided to write alarm data. Message Id: " +
                 messageId);
      throw new IllegalStateException("A non-null context with a user must be provided.");
    }

    // Verify alarm id was provided
    if (alarmId == null || alarmId.isEmpty())
    {
      log.info("Alarm data was not updated because the alarm id was not provided. Message Id: " + messageId);
      throw new AlarmWriteException("The alarm id was not provided.");
    }

    // Verify the provided alarm id format is valid
    BUuid uuid;
    try
    {
      uuid = BUuid.make(alarmId);
    }
    catch (BajaRuntimeException except)
    {
      log.log(Level.INFO, "Alarm data was not updated because the alarm id " + alarmId +
                " has invalid format. Message Id: " + messageId,
              log.isLoggable(Level.FINE) ? except : null);
      throw new AlarmWriteException("The alarm id has invalid format.");
    }

    Map<String, WriteAlarmResult> resultsMap = new HashMap<>();

    // Verify data items were provided
    if (alarmDataItems == null || alarmDataItems.isEmpty())
    {
      log.info("Alarm data was not updated because the data items for alarm id " +
                 alarmId + " were not provided. Message Id:" + messageId);
      throw new AlarmWriteException("Alarm data items were not provided.");
    }

    // Retrieve the alarm
    BAlarmRecord alarmRecord;
    try
    {
      alarmRecord = alarmDbConn.getRecord(uuid);
    }
    catch (IOException ioExcept)
    {
      log.log(Level.INFO, "Alarm data for alarm id " + alarmId
                + " was could not updated because an error occurred while retrieving the alarm record. Message Id: "
                + messageId,
              log.isLoggable(Level.FINE) ? ioExcept : null);
      throw new AlarmWriteException("An error occurred while retrieving the alarm.");
    }

    if (alarmRecord == null)
    {
      log.info(() -> "Alarm data was not updated because the alarm with id " + alarmId
        + "was not found. Message Id: " + messageId);
      throw new AlarmWriteException("The alarm was not found.");
    }

    BUser user = cx.getUser();
    if (!hasAlarmWritePermissions(alarmService, alarmRecord, user))
    {
      log.warning(() -> String.format("Alarm data was not updated for alarm with id %s due to insufficient permission for user %s, message id %s",
        alarmId, user.getUsername(), messageId));
      throw new AlarmWriteException("Insufficient permission to write alarm data.");
    }

    try
    {
      // Iterate over the supplied alarm data items and update the alarm record.
      Iterator<String> it = alarmDataItems.keys();
      while (it.hasNext())
      {
        String key = it.next();
        WriteAlarmResult result;
        if (key.equals("notes"))
        {
          result = updateNotes(alarmRecord, alarmDataItems.opt(key), appId, appName, cx);
          resultsMap.put(key, result);

          // Persist the updated record before routing it.
          alarmDbConn.update(alarmRecord);
          alarmService.routeAlarm(alarmRecord);
        }
        // else if future alarm data items need to be updated, add a handler for it here.
        else
        {
          result = new WriteAlarmResult(false, "Unsupported alarm data key.");
          resultsMap.put(key, result);
        }
      }
    }
    catch (IOException ioExcept)
    {
      log.log(Level.INFO, "Alarm data for alarm id " + alarmId
                + " was could not updated because an error occurred while updating the alarm data. Message Id: "
                + messageId,
              log.isLoggable(Level.FINE) ? ioExcept : null);
      throw new AlarmWriteException("An error occurred while updating the alarm.");
    }

    // This returned map will contain both failed and successful writes.
    return resultsMap;
  }

  /**
   * Updates the provided alarm record to have the notes requested.
   * 
   * @param alarmRecord The alarm to update.
   * @param notes The alarm notes value to update the alarm record with.
   * @param appId The trident id of the app doing the updating.
   * @param appName The user-friendly name of the app doing the updating.
   * @param cx The context of the user who is doing the updating.
   * @return {@link WriteAlarmResult WriteAlarmResult} containing a boolean indicating whether updating the notes was
   * successful or not and an failure reason if it was unsuccessful.
   */
  static WriteAlarmResult updateNotes(BAlarmRecord alarmRecord, Object notes, String appId,
                                      String appName,
                                      Context cx)
  {
    if (!(notes instanceof String))
    {
      return new WriteAlarmResult(false, "Alarm notes must be of type String.");
    }
    else
    {
      // Update the alarm notes; new notes go at the top.
      String newNotes = (String) notes;
      BFacets alarmData = alarmRecord.getAlarmData();
      String oldNotes = "";
      if (alarmData.get("notes") != null)
      {
        oldNotes = alarmData.get("notes").toString(cx);
      }
      BAbsTime notesTime = BAbsTime.now();

      String notesFacetValue = "## "
                               + notesTime +
                               " - "
                               + appId +
                               ' '
                               + appName +
                               " ##\n" + newNotes +
                               "\n\n" + oldNotes;
      BFacets facets = BFacets.make(alarmData, BFacets.make("notes", BString.make(notesFacetValue)));

      alarmRecord.setAlarmData(facets);

      // Record the time of this update.
      alarmRecord.setLastUpdate(notesTime);

      return new WriteAlarmResult(true, SUCCESS);
    }
  }

  private static boolean hasAlarmWritePermissions(BAlarmService alarmService, BAlarmRecord alarmRec, BUser user)
  {
    BAlarmClass alarmClass = alarmService.lookupAlarmClass(alarmRec.getAlarmClass());
    BPermissions permissions = user.getPermissionsFor(alarmClass);
    return permissions.hasOperatorWrite() || permissions.hasAdminWrite();
  }

  /**
   * Exception indicating alarm was not written successfully.
   */
  public static class AlarmWriteException extends Exception
  {
    private static final long serialVersionUID = 1598027978563263462L;

    public AlarmWriteException(String message)
    {
      super(message);
    }
  }
}
