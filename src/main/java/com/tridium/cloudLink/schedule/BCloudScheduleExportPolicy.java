package com.tridium.cloudLink.schedule;

import com.tridium.cloudLink.util.BCompletableFutureWrapper;

import java.util.Optional;
import java.util.logging.Level;

import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * Cloud schedule export policy schedules and executes export of subordinate schedule to Cloud supervisor.
 <pre>
 <b><i>at</i></b> <i>in</i>  <b><i>to</i></b> <i>out</i>
 <i>subordinateVersion</i>     <i>BAbsTime</i>             <i>r:</i> <i>null</i>  <b>readonly</b>
 </pre>
 */
@NiagaraType
@NiagaraProperty(
  name = "subordinateVersion",
  type = "BAbsTime",
  defaultValue = "BAbsTime.NULL",
  flags = 9
)
@NiagaraAction(
  name = "exportSchedule",
  parameterType = "BBoolean",
  defaultValue = "BBoolean.FALSE",
  flags = 4,
  returnType = "BCompletableFutureWrapper"
)
public class BCloudScheduleExportPolicy
        extends BCloudSchedulePolicy
        implements BIAlarmSource, IPropertyValidator, BIToCloudSchedulePolicy {

//region Property "subordinateVersion"

    /**
     * Get the {@code subordinateVersion} property.
     * @see #subordinateVersion
     */
    @Generated
    public BAbsTime getSubordinateVersion() { return (BAbsTime)get(subordinateVersion); }
    /**
     * Set the {@code subordinateVersion} property.
     * @see #getSubordinateVersion
     */
    @Generated
    public void setSubordinateVersion(BAbsTime v) { set(subordinateVersion, v, null); }

    /**
     * Slot for the {@code subordinateVersion} property.
     * @see #getSubordinateVersion
     * @see #setSubordinateVersion
     */
    @Generated
    public static final Property subordinateVersion = newProperty(9, BAbsTime.NULL, null);
//endregion Property "subordinateVersion"

//region Action "exportSchedule"

    /**
     * Invoke the {@code exportSchedule} action.
     * @see #exportSchedule
     */
    @Generated
    public BCompletableFutureWrapper exportSchedule(BBoolean parameter) { return (BCompletableFutureWrapper)invoke(exportSchedule, parameter, null); }
    /**
     * Slot for the {@code exportSchedule} action.
     * @see #exportSchedule(BBoolean parameter)
     */
    @Generated
    public static final Action exportSchedule = newAction(4, BBoolean.FALSE, null);
//endregion Action "exportSchedule"

//region Type

    @Override
    @Generated
    public Type getType() { return TYPE; }
    @Generated
    public static final Type TYPE = Sys.loadType(BCloudScheduleExportPolicy.class);
//endregion Type

    @Override
    public Optional<BControlSchedule> getToCloudSchedule() {
        return Optional.of((BControlSchedule) getScheduleReference().get());
    }

    /**
     * This method is a convenience mechanism that allows for the manual sending of a schedule to the cloud.
     *
     * @param force A flag indicating whether the export should be forced.
     * @return The result of the {@code exportSchedule} action.
     */
    @Override
    public BCompletableFutureWrapper sendToCloud(BBoolean force) {
        return exportSchedule(force);
    }

    /**
     * Start schedule export.
     */
    public void doExecute() {
        if (!isRunning()) {
            return;
        }

  // set initial policy status
        executeInProgress();
        try {
            String errors = executeExportPolicy(false);
            if (errors.isEmpty()) {
                executeOk();
            }
            else {
                executeFail(errors);
            }

        } catch (Exception executeException) {
            log.log(Level.INFO, String.format( "Schedule export policy %s, unable to export target schedule %s", getDisplayName(null), executeException.getMessage()), log.isLoggable(Level.FINE) ? executeException : null);
            executeFail(executeException);
        }
    }


    //###########################################################################
    // Actions
    //###########################################################################
    /**
     * Override {@code post} method for executing onDemand actions
     */
    @Override
    public IFuture post(Action action, BValue arg, Context cx) {
        if (action.equals(exportSchedule)) {
    // Check operational status, current state and driver policy state and return if appropriate.
            if (isUnoperational()) {
                return null;
            }

    // state must be idle
            if (getState() != BDescriptorState.idle) {
                return null;
            }

    // set policy state
            setLastAttempt(Clock.time());
            setState(BDescriptorState.pending);
            return postExecute(action, arg, cx);
        }
        return super.post(action, arg, cx);
    }

    /**
     * Handler for the {@code exportSchedule} action.
     */
    public BCompletableFutureWrapper doExportSchedule(BBoolean force) {
        return doSend(force);
    }

    @Override
    public BAbsTime getCloudVersion() {
        return getSubordinateVersion();
    }

    @Override
    public void setCloudVersion(BAbsTime cloudVersion) {
        setSubordinateVersion(cloudVersion);
    }
}
