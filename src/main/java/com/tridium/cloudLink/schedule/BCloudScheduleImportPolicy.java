package com.tridium.cloudLink.schedule;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BScheduleChannel;
import com.tridium.cloudLink.schedule.plugin.NiagaraClass;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.cloudLink.schedule.reverter.ICalendarReverter;
import com.tridium.cloudLink.schedule.reverter.heuristic.HeuristicWeeklyScheduleReverter;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;

import java.util.Optional;
import java.util.logging.Level;

import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * Cloud schedule import policy schedules and executes import of subordinate schedule from Cloud supervisor.
 *
 <pre>
 <b><i>at</i></b> <i>in</i>  <b><i>to</i></b> <i>out</i>
 <i>supervisorVersion</i>      <i>BAbsTime</i>             <i>r:</i> <i>null</i>  <b>readonly</b>
 </pre>
 */
@NiagaraType
@NiagaraProperties
({
        @NiagaraProperty(
          name = "executionTime",
          type = "BTimeTrigger",
          defaultValue = "new BTimeTrigger(BManualTriggerMode.make())",
          override = true
        ),
        @NiagaraProperty(
          name = "supervisorVersion",
          type = "BAbsTime",
          defaultValue = "BAbsTime.NULL",
          flags = 9
        )
})
@NiagaraAction
(
        name = "importSchedule",
        parameterType = "BString",
        defaultValue = "BString.DEFAULT",
        flags = 4,
        returnType = "BCompletableFutureWrapper",
        facets = { @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")}
)
public class BCloudScheduleImportPolicy
        extends BCloudSchedulePolicy
        implements BIFromCloudSchedulePolicy {

//region Property "executionTime"

  /**
   * Slot for the {@code executionTime} property.
   * @see #getExecutionTime
   * @see #setExecutionTime
   */
  @Generated
  public static final Property executionTime = newProperty(0, new BTimeTrigger(BManualTriggerMode.make()), null);
//endregion Property "executionTime"

//region Property "supervisorVersion"

  /**
   * Get the {@code supervisorVersion} property.
   * @see #supervisorVersion
   */
  @Generated
  public BAbsTime getSupervisorVersion() { return (BAbsTime)get(supervisorVersion); }
  /**
   * Set the {@code supervisorVersion} property.
   * @see #getSupervisorVersion
   */
  @Generated
  public void setSupervisorVersion(BAbsTime v) { set(supervisorVersion, v, null); }

  /**
   * Slot for the {@code supervisorVersion} property.
   * @see #getSupervisorVersion
   * @see #setSupervisorVersion
   */
  @Generated
  public static final Property supervisorVersion = newProperty(9, BAbsTime.NULL, null);
//endregion Property "supervisorVersion"

//region Action "importSchedule"

  /**
   * Invoke the {@code importSchedule} action.
   * @see #importSchedule
   */
  @Generated
  public BCompletableFutureWrapper importSchedule(BString targetScheduleIcs) { return (BCompletableFutureWrapper)invoke(importSchedule, targetScheduleIcs, null); }
  /**
   * Slot for the {@code importSchedule} action.
   * @see #importSchedule(BString targetScheduleIcs)
   */
  @Generated
  public static final Action importSchedule = newAction(4, BString.DEFAULT, BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));
//endregion Action "importSchedule"

//region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudScheduleImportPolicy.class);
//endregion Type

  @Override
  public Optional<BControlSchedule> getFromCloudSchedule() {
    return Optional.of((BControlSchedule) getScheduleReference().get());
  }

  /**
   * This method is a convenience mechanism that allows for the manual sending of a schedule from the cloud.
   *
   * @return The result of the {@code importSchedule} action.
   */
  @Override
  public BCompletableFutureWrapper receiveFromCloud(BString icsString) {
    return importSchedule(icsString);
  }

  //###########################################################################
  // Actions
  //###########################################################################

  /**
   * Override {@code post} method for executing `importSchedule` actions
   */
  @Override
  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action.equals(importSchedule))
    {
      // We want to intercept this action, so check operational status,
      // current state and driver policy state and return immediately
      // if appropriate
      if (isUnoperational())
        return null;

      // state must be idle
      if (getState() != BDescriptorState.idle)
        return null;

      // set policy state
      setLastAttempt(Clock.time());
      setState(BDescriptorState.pending);
      return postExecute(action, arg, cx);
    }

    return super.post(action, arg, cx);
  }

  /**
   * Start schedule import execution.
   */
  public void doExecute()
  {
    if (!isRunning())
      return;

    // set initial policy status
    executeInProgress();

    try {

      // Locate the associated channel
      BScheduleChannel channel = getChannel();
      if (channel == null) {
        // No channel
        executeFail(lex.getText("schedule.policy.channel.notFound"));
        return;
      }

      // Update and validate slots
      BControlSchedule schedule = validatePolicyReferences();
      if (schedule == null) {
        log.log(Level.INFO, String.format( "Schedule import policy %s failed due to schedule reference validation error", getDisplayName(null)));
        executeFail(getFaultCause());
        return;
      }

      BAbsTime modificationTime = (BAbsTime) schedule.get("lastModified");
      if (!getSupervisorVersion().isAfter(modificationTime)) {
        log.fine(() -> String.format( "Schedule import policy %s, target schedule %s is already up to date", getDisplayName(null), getScheduleReference().encodeToString()));

        executeOk();
        return;
      }

      setSupervisorVersion(modificationTime);
      executeOk();

    } catch (Exception executeException) {
      log.log(Level.INFO, String.format( "Schedule import policy %s, unable to export target schedule %s", getDisplayName(null), executeException.getMessage()), log.isLoggable(Level.FINE) ? executeException : null);
      executeFail(executeException);
    }
  }

  public BCompletableFutureWrapper doImportSchedule(BString icsString) {
      return doReceive(icsString);
  }

  @Override
  public BAbsTime getCloudVersion() {
      return getSupervisorVersion();
  }

  @Override
  public void setCloudVersion(BAbsTime cloudVersion) {
   setSupervisorVersion(cloudVersion);
  }

  @Override
  public ICalendarReverter<ScheduleVCalendar> getCalendarReverter(ScheduleVCalendar iCalendar) {

    NiagaraClass scheduleType = iCalendar.getNiagaraClass();

    BScheduleChannel channel = getChannel();
    if (channel == null) {
      return strictReverter;
    }
    BChannelConfig channelConfig = channel.getChannelConfig();

    Property heuristics = channelConfig.getProperty("useHeuristics");
    boolean useHeuristics = heuristics != null && channelConfig.getBoolean(heuristics);

    return scheduleType == null && useHeuristics ? heuristicReverter : strictReverter;

  }
  private final ICalendarReverter<ScheduleVCalendar> heuristicReverter = new HeuristicWeeklyScheduleReverter();

}
