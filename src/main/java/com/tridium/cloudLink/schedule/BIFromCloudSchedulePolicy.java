package com.tridium.cloudLink.schedule;

import biweekly.ICalVersion;
import biweekly.ValidationWarnings;
import biweekly.io.ParseWarning;
import biweekly.io.text.ICalReader;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BScheduleChannel;
import com.tridium.cloudLink.schedule.plugin.PluginUtils;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.reverter.ICalendarReverter;
import com.tridium.cloudLink.schedule.reverter.strict.WeeklyScheduleReverter;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sync.Transaction;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFromCloudSchedulePolicy defines interface for BCloudSchedulePolicy (import)
 */
@NiagaraType
public interface BIFromCloudSchedulePolicy extends BInterface
{
  BScheduleChannel getChannel();

  BOrd getScheduleReference();

  BControlSchedule validatePolicyReferences();

  String getFaultCause();

  BAbsTime getCloudVersion();

  void setCloudVersion(BAbsTime v);

  ICalendarReverter<ScheduleVCalendar> strictReverter = new WeeklyScheduleReverter();

  ////////////////////////////////////////////////////////////////
  // Calendar parsing and reversion
  ////////////////////////////////////////////////////////////////

  /**
   * Gets the calendar reverter that should be used for the provided iCalendar data.
   *
   * @param iCal the iCalendar event object
   * @return the icalendar reverter implementation that should be used for the provided event data
   */
  default ICalendarReverter<ScheduleVCalendar> getCalendarReverter(ScheduleVCalendar iCal)
  {
    // By default, a new strict weekly reverter is used
    return new WeeklyScheduleReverter();
  }

  /**
   * Retrieve the schedule controlled by the policy as a writable component.
   *
   * @return a writable schedule object, if available, otherwise empty
   */
  Optional<BControlSchedule> getFromCloudSchedule();

  ////////////////////////////////////////////////////////////////
  // Receive (from cloud)
  ////////////////////////////////////////////////////////////////

  /**
   * Receive schedule from cloud action.
   */
  BCompletableFutureWrapper receiveFromCloud(BString icsString);

  /**
   * Imports the schedule from the provided ICS string into the writable schedule.
   */
  public default BCompletableFutureWrapper doReceive(BString icsString) {
    BCloudSchedulePolicy policy = (BCloudSchedulePolicy)this;

    if (!policy.isRunning()) {
      return wrappedImportFailure("Schedule import policy is not running.");
    }

    BControlSchedule writableSchedule = getFromCloudSchedule().orElse(null);
    if (writableSchedule == null) {
      return wrappedImportFailure(getFaultCause());
    }

    // fail if the schedule is not writable but has an import extension
    if (!(BCloudSchedulePolicyContainer.isScheduleWritable(writableSchedule)) && BCloudSchedulePolicyContainer.hasImportExt(writableSchedule)) {
      final String readOnlyMessage = BCloudSchedulePolicy.lex.getText("schedule.policy.readonly");
      BCloudSchedulePolicy.log.info(String.format("Write can not be performed for %s: the schedule is not writable", writableSchedule.getSlotPath()));
      policy.executeFail(readOnlyMessage);
      return BCompletableFutureWrapper.make(CompletableFuture.completedFuture(new CloudScheduleReceiveResult("Fail", readOnlyMessage)));
    }

    // check if the schedule is excluded by tag
    if (TagUtil.hasTag(writableSchedule, CloudLinkConstants.EXCLUDED)) {
      BCloudSchedulePolicy.log.fine(() -> String.format("Schedule import skipped for policy %s, target schedule %s is excluded by tag", policy.getDisplayName(null), getScheduleReference().encodeToString()));
      policy.executeOk();
      return BCompletableFutureWrapper.make(CompletableFuture.completedFuture(new CloudScheduleReceiveResult("Success", "The schedule is not imported because it is excluded by tag.")));
    }

    // check if the policy is excluded by tag
    if (TagUtil.hasTag(policy, CloudLinkConstants.EXCLUDED)) {
      BCloudSchedulePolicy.log.fine(() -> String.format("Schedule import skipped for policy %s, policy %s is excluded by tag", policy.getDisplayName(null), getScheduleReference().encodeToString()));
      policy.executeOk();
      return BCompletableFutureWrapper.make(CompletableFuture.completedFuture(new CloudScheduleReceiveResult("Success", "The schedule is not imported because the policy is excluded by tag.")));
    }

    try {
      var result = new CloudScheduleReceiveResult();
      policy.executeInProgress();
      BCloudSchedulePolicy.log.fine("Importing schedule data from ICS string:\n" + icsString);

      // Read the ics string and validate
      ScheduleVCalendar iCal;
      List<String> parseWarnings;
      try (final ICalReader reader = new ICalReader(icsString.getString())) {
        PluginUtils.registerPlugins(reader);
        iCal = (ScheduleVCalendar)reader.readNext();
        parseWarnings = collectParseWarnings(reader.getWarnings());
      }
      if (iCal == null || !parseWarnings.isEmpty()) {
        policy.executeFail(BCloudSchedulePolicy.lex.getText("schedule.policy.import.validation.failure") + ": " + parseWarnings);
        result.setStatus("Fail");
        result.addMessage("The request does not contain valid iCalendar format.");
        result.addAll(parseWarnings);
        BCloudSchedulePolicy.log.log(Level.FINE, "Schedule import parse warnings: " + parseWarnings);
        return BCompletableFutureWrapper.make(CompletableFuture.completedFuture(result));
      }

      // Get the appropriate reverter based on the parsed data and then perform strict validation (if applicable)
      ICalendarReverter<ScheduleVCalendar> reverter = getCalendarReverter(iCal);
      List<String> validationWarnings;
      if (reverter.isStrict()) {
        ValidationWarnings warnings = iCal.validate(ICalVersion.V2_0);
        validationWarnings = collectValidationWarnings(warnings);
      } else {
        validationWarnings = Collections.emptyList();
      }

      if (!validationWarnings.isEmpty()) {
        policy.executeFail(BCloudSchedulePolicy.lex.getText("schedule.policy.import.validation.failure") + ": " + validationWarnings);
        result.setStatus("Fail");
        result.addAll(validationWarnings);
        BCloudSchedulePolicy.log.log(Level.FINE, "Schedule import validation warnings: " + validationWarnings);
      } else {
        // Validation passed. Revert the calendar data into a schedule component.
        final BAbstractSchedule importedSchedule = reverter.revert(iCal);

        // Do the updates if they are same type
        if (!writableSchedule.getType().is(importedSchedule.getType())) {
          policy.executeFail(BCloudSchedulePolicy.lex.getText("schedule.policy.import.wrong.type"));
          return wrappedImportFailure(String.format("Wrong schedule type received for schedule update. New schedule type found - %s, current schedule type - %s", importedSchedule.getType(), writableSchedule.getType()));
        }

        // remove colliders (if they are dynamic)
        deconflictCommonDynamicProperties(writableSchedule, importedSchedule, new BasicContext());

        // copy all slots from the imported schedule into the writable schedule
        writableSchedule.copyFrom(importedSchedule, new BasicContext());

        policy.executeOk();
        setCloudVersion(BAbsTime.now());

        result = CloudScheduleReceiveResult.SUCCESS;
      }

      return BCompletableFutureWrapper.make(CompletableFuture.completedFuture(result));
    } catch (Exception ex) {
      BCloudSchedulePolicy.log.log(Level.WARNING,
              String.format("Failed to import iCalendar schedule: %s", ex.getMessage()),
              BCloudSchedulePolicy.log.isLoggable(Level.FINE) ? ex : null);
      policy.executeFail(ex);
      return BCompletableFutureWrapper.make(CompletableFuture.completedFuture(new CloudScheduleReceiveResult("Exception", ex.getMessage())));
    }
  }

  /**
   * Helper method to convert ICal parse warnings into String collection of messages.
   *
   * @param parseWarnings list of parse warnings
   * @return list of string messages representing parse warnings
   */
  static List<String> collectParseWarnings(List<ParseWarning> parseWarnings)
  {
    List<String> messages = new ArrayList<>();
    for (ParseWarning warning : parseWarnings)
    {
      messages.add(warning.toString());
    }
    return messages;
  }

  /**
   * Helper method to convert ICal validation warnings into String collection of messages.
   *
   * @param validationWarnings list of validation warnings
   * @return list of string messages representing validation warnings
   */
  static List<String> collectValidationWarnings(ValidationWarnings validationWarnings)
  {
    List<String> messages = new ArrayList<>();
    for (ValidationWarnings.WarningsGroup group : validationWarnings.getWarnings())
    {
      messages.add(group.toString());
    }
    return messages;
  }

  /**
   * Helper method to remove the colliding dynamic properties from the existing schedule targeted for import.
   *
   * @param existingSchedule the current, already mounted schedule
   * @param importedSchedule the newly mounted schedule resulting from the import process
   * @return a list of properties that have been removed
   */
  static List<String> deconflictCommonDynamicProperties(BAbstractSchedule existingSchedule, BAbstractSchedule importedSchedule, Context cx)
  {
    List<String> conflicting = new ArrayList<>();

    Context txn = Transaction.start(existingSchedule, cx);

    SlotCursor<Property> c = importedSchedule.getProperties();
    while (c.next())
    {
      Property importedProp = c.property();
      String propName = importedProp.getName();
      Property existingProp = existingSchedule.getProperty(propName);
      if (existingProp != null && existingProp.isDynamic())
      {
        existingSchedule.remove(propName, cx);
        conflicting.add(propName);
      }
    }

    try
    {
      Transaction.end(existingSchedule, txn);
    } catch (Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }

    return conflicting;
  }

  /**
   * A convenience function to return the result of a future which occurs before the import process is attempted.
   *
   * @param message the message to include in the result
   * @return a completable future wrapper that contains a result encoding the failure.
   */
  static BCompletableFutureWrapper wrappedImportFailure(String message)
  {
    return BCompletableFutureWrapper.make(CompletableFuture.completedFuture(new CloudScheduleReceiveResult("Fail", message)));
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BIFromCloudSchedulePolicy.class);
}
