/*
 * Describes one cloud schedule policy: an ord to a station ControlSchedule, checked so that the
 * policy's status and fault cause show whether the ord is usable. At station start, or when added
 * to a running station, the policy links the channel's cloud id manager to its cloudIdsUpdated
 * action, so each batch of newly assigned cloud ids checks the reference again. Action invocations
 * are not run on the caller's thread but posted to the parent container's work queue. A proposed
 * scheduleReference is checked by validateSet before it is applied; an accepted change is checked
 * again and clears the cloud version, which subclasses store.
 */
package com.tridium.cloudLink.schedule;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.channel.BScheduleChannel;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BControlSchedule;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * The description of a cloud schedule resource
 */
@NiagaraType
@NiagaraProperty(
    name = "scheduleReference",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"schedule:ControlSchedule\")")
)
@NiagaraProperty(
    name = "executionTime",
    type = "BTimeTrigger",
    defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5)))",
    override = true
)
@NiagaraAction(name = "cloudIdsUpdated", flags = 20, returnType = "BCompletableFutureWrapper")
public abstract class BCloudSchedulePolicy
    extends BAbstractDescriptor
    implements BIAlarmSource, IPropertyValidator
{
    // region Property "scheduleReference"
    
    /**
     * Slot for the {@code scheduleReference} property.
     * @see #getScheduleReference
     * @see #setScheduleReference
     */
    public static final Property scheduleReference = newProperty(0, BOrd.NULL,
        BFacets.make("targetType", BString.make("schedule:ControlSchedule")));
    
    /**
     * Get the {@code scheduleReference} property.
     * @see #scheduleReference
     */
    public BOrd getScheduleReference() { return (BOrd)get(scheduleReference); }
    
    /**
     * Set the {@code scheduleReference} property.
     * @see #scheduleReference
     */
    public void setScheduleReference(BOrd v) { set(scheduleReference, v, null); }
    
    //endregion Property "scheduleReference"

    //region Property "executionTime"
    
    /**
     * Slot for the {@code executionTime} property.
     * @see #getExecutionTime
     * @see #setExecutionTime
     */
    public static final Property executionTime = newProperty(0, new BTimeTrigger(
        BIntervalTriggerMode.make(BRelTime.makeMinutes(5))), null);
    
    //endregion Property "executionTime"
    
    //region Action "cloudIdsUpdated"
    
    /**
     * Slot for the {@code cloudIdsUpdated} action.
     * @see #cloudIdsUpdated()
     */
    public static final Action cloudIdsUpdated = newAction(20, null);
    
    /**
     * Invoke the {@code cloudIdsUpdated} action.
     * @see #cloudIdsUpdated
     */
    public BCompletableFutureWrapper cloudIdsUpdated() { return (BCompletableFutureWrapper)invoke(cloudIdsUpdated, null, null); }
    
    //endregion Action "cloudIdsUpdated"
    
    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BCloudSchedulePolicy.class);

    //endregion Type

    /////////////////////////////////////
    //region Lifecycle and lifecycle support
    /////////////////////////////////////

    @Override
    public final boolean isParentLegal(BComponent parent)
    {
        // Final, so every subclass must sit directly in a policy container; postExecute and
        // getContainer cast the parent on that basis.
        return parent instanceof BCloudSchedulePolicyContainer;
    }

    /**
     * Runs for policies already present when the station boots; started() handles policies added
     * after that, since its body only runs once Sys.isStationStarted() is true.
     */
    @Override
    public void stationStarted()
        throws Exception
    {
        super.stationStarted();
        BScheduleChannel channel = getChannel();
        // No channel ancestor means there is no connection service to link to, but the reference
        // is still checked below.
        if (channel != null)
        {
            // Links only when the connection service is present; without it, new cloud ids never
            // trigger cloudIdsUpdated.
            channel.getConnectionService().ifPresent(ccs -> linkTo(ccs.getCloudIdManager(), BCloudIdManager.newCloudIdsAssigned, cloudIdsUpdated));
        }
        validatePolicyReferences();
    }

    @Override
    public void started()
        throws Exception
    {
        super.started();
        // Don't subscribe to anything if this is an offline file, or some other, unlinked container
        if (Sys.isStationStarted())
        {
            BScheduleChannel channel = getChannel();
            if (channel != null)
            {
                channel.getConnectionService().ifPresent(ccs -> linkTo(ccs.getCloudIdManager(), BCloudIdManager.newCloudIdsAssigned, cloudIdsUpdated));
            }
            validatePolicyReferences();
        }
    }

    /**
     * Changes that arrive while the component is not running, for example during load, are dropped
     * before super.changed is called.
     */
    @Override
    public void changed(Property property, Context context)
    {
        if (!isRunning())
        {
            return;
        }

        super.changed(property, context);
        if (property.equals(scheduleReference))
        {
            validatePolicyReferences();
            // Clearing the version follows the reference change, so no version recorded for the
            // old schedule is kept for the new one.
            setCloudVersion(BAbsTime.NULL);
            log.info(() -> String.format("The schedule policy %s reference has changed, clearing associated version property",
                getDisplayName(null)));
        }
    }

    /**
     * Schedule policies do not generate alarms, so there is nothing to acknowledge
     */
    @Override
    public BBoolean ackAlarm(BAlarmRecord alarm)
    {
        return null;
    }

    @Override
    public void updateStatus()
    {
        // Starts from the current bits, so only the DISABLED and FAULT bits are recomputed and all
        // other bits carry over.
        int newStatus = getStatus().getBits();

        BScheduleChannel channel = getChannel();
        // Disabled either by this policy's own enabled flag or by a disabled ancestor channel;
        // with no channel, only the policy's flag counts.
        if (!getEnabled() || (channel != null && channel.getStatus().isDisabled()))
        {
            newStatus |= BStatus.DISABLED;
        }
        else
        {
            newStatus &= ~BStatus.DISABLED;
        }

        // Example: lastFailure 10:05 and lastSuccess 10:00 sets FAULT; a later success at 10:10
        // clears it. A null lastFailure never sets FAULT.
        if (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess()))
        {
            newStatus |= BStatus.FAULT;
        }
        else
        {
            newStatus &= ~BStatus.FAULT;
        }

        // Skips setStatus when neither bit moved, so an unchanged status is not written again.
        if (newStatus == getStatus().getBits())
        {
            return;
        }
        setStatus(BStatus.make(newStatus));
    }

    /**
     * Each action is wrapped in an Invocation and queued on the container's asyncWorkQueue, to run
     * on the container's ThreadPoolWorker. The null return gives the invoker no future to wait on.
     */
    @Override
    protected IFuture postExecute(Action action, BValue parameter, Context context)
    {
        ((BCloudSchedulePolicyContainer)getParent().as(BCloudSchedulePolicyContainer.class)).
            asyncWorkQueue.enqueue(new Invocation(this, action, parameter, context));
        return null;
    }

    /**
     * Revalidate the schedule reference after new cloud ids were assigned
     *
     * @return an already completed future
     */
    public BCompletableFutureWrapper doCloudIdsUpdated()
    {
        validatePolicyReferences();
        // Validation runs synchronously inside the action, so the returned future is already
        // complete with a null value.
        return BCompletableFutureWrapper.make(CompletableFuture.completedFuture(null));
    }

    //endregion Lifecycle and lifecycle support

    //region Exposed slots
    
    public abstract BAbsTime getCloudVersion();
    public abstract void setCloudVersion(BAbsTime v);
    
    /**
     * Walks up through any number of ancestors; returns null when the root is reached without
     * finding a BScheduleChannel, for example in an unparented policy.
     */
    public BScheduleChannel getChannel()
    {
        BComplex parent = getParent();
        while (parent != null && !(parent instanceof BScheduleChannel))
        {
            parent = parent.getParent();
        }
        return (BScheduleChannel)parent;
    }

    Optional<BCloudSchedulePolicyContainer> getContainer()
    {
        // Empty only when the policy has no parent, since isParentLegal allows only containers.
        return Optional.ofNullable((BCloudSchedulePolicyContainer) getParent());
    }
    //endregion

    //region Business Logic 

    /**
     * Validate the schedule reference and set the fault status and fault cause accordingly.
     *
     * @return Valid ControlSchedule if valid reference exists, otherwise null.
     */
    public BControlSchedule validatePolicyReferences()
    {
        // An empty cause means the reference is valid; each failed check below overwrites it, so
        // only the last failing check is reported.
        String faultCause = "";
        BControlSchedule schedule = null;
        try
        {
            // Resolving the ord can throw, for example on a null or unresolvable ord; the catch
            // below turns every such exception into the unresolved cause.
            BObject target = getScheduleReference().get();
            if (target instanceof BControlSchedule)
            {
                schedule = (BControlSchedule)target;
                if (!TagUtil.getCloudIdString(target).isPresent())
                {
                    faultCause = lex.getText("schedule.policy.reference.noCloudId");
                }
                // For import policies, an unmounted schedule replaces a missing cloud id as the
                // reported cause.
                if (this instanceof BCloudScheduleImportPolicy) //Schedule will be written to the Station, mounted requirement
                {
                    BComplex parent = schedule.getParent();
                    if (parent == null)
                    {
                        faultCause = lex.getText("schedule.policy.notMounted");
                    }
                    else
                    {
                        // An imported schedule is kept readonly in the station
                        Property scheduleProp = schedule.getPropertyInParent();
                        if (!Flags.isReadonly(parent, scheduleProp))
                        {
                            // ORs READONLY into the slot's existing flags on the parent, keeping
                            // the other flags, so the imported schedule is locked only once.
                            parent.setFlags(scheduleProp, (parent.getFlags(scheduleProp) | Flags.READONLY)); // Schedule to be overwritten
                        }
                    }
                }
            }
            else
            {
                faultCause = lex.getText("schedule.policy.reference.classType");
            }
        }
        catch (Exception refExcept)
        {
            faultCause = lex.getText("schedule.policy.reference.unresolved");
        }

        setFault(faultCause, !faultCause.isEmpty());

        // Any fault returns null, even when the ord resolved; for example, a ControlSchedule
        // without a cloud id is reported as a fault and not returned.
        return faultCause.isEmpty() ? schedule : null;
    }

    //Only the scheduleReference property is validated, and only outside of a proxy component space;
    //null is returned for everything else.
    @Override
    public IPropertyValidator getPropertyValidator(Property property, Context context)
    {
        if (property.equals(scheduleReference))
        {
            log.finest(() -> "Validating single property " + property.getDefaultDisplayName(context));
            BComponentSpace compSpace = getParentComponent().getComponentSpace();
            // Returning this makes the framework call validateSet; inside a proxy component space
            // null is returned, so no check runs there.
            if (compSpace == null || !compSpace.isProxyComponentSpace())
            {
                return this;
            }
        }
        return null;
    }

    /**
     * Properties with multiple property validation
     */
    @Override
    public IPropertyValidator getPropertyValidator(Property[] properties, Context context)
    {
        // Applies when a multi-property set includes scheduleReference among any others; sets
        // without it get no validator.
        if (Arrays.asList(properties).contains(scheduleReference))
        {
            // The message is built inside a supplier, so the loop over the properties runs only
            // when FINEST is loggable.
            log.finest(() -> {
                StringBuilder logMsgBuilder = new StringBuilder();
                logMsgBuilder.append("Validating multiple properties: ");
                for (Property p : properties)
                {
                    logMsgBuilder.append(" property: ");
                    logMsgBuilder.append(p.getDefaultDisplayName(context));
                }
                return logMsgBuilder.toString();
            });
            BComponentSpace compSpace = getParentComponent().getComponentSpace();
            if (compSpace == null || !compSpace.isProxyComponentSpace())
            {
                return this;
            }
        }
        return null;
    }

    /**
     * Reject a proposed schedule reference that does not resolve to a ControlSchedule
     */
    @Override
    public void validateSet(Validatable validatable, Context context)
    {
        BOrd proposedScheduleRef = (BOrd)validatable.getProposedValue(scheduleReference);
        // A null proposed value skips every check below, so nothing is rejected.
        if (proposedScheduleRef != null)
        {
            log.finest(() -> {
                BOrd existingScheduleRef = (BOrd)validatable.getExistingValue(scheduleReference);
                return "Context: " + (context == null ? "null" : context) +
                    " Existing Ord: " + existingScheduleRef.toString(context) +
                    " Proposed Ord: " + proposedScheduleRef.toString(context);
            });
            try
            {
                // The LocalizableRuntimeException thrown just below is not one of the caught
                // types, so it reaches the caller as the classType error.
                BObject target = proposedScheduleRef.get();
                if (!(target instanceof BControlSchedule))
                {
                    throw new LocalizableRuntimeException("cloudLink", "schedule.policy.reference.classType");
                }
            }
            catch (NullOrdException | UnknownSchemeException | SyntaxException | UnresolvedException e)
            {
                // The stack trace is attached only when FINE is loggable; at INFO the log gets
                // just the message.
                log.log(Level.INFO, "Schedule reference was not resolved due to exception " +
                    ((BajaRuntimeException)e).getMessage(), log.isLoggable(Level.FINE) ? e : null);
                // Only the four listed exception types are converted; any other exception from
                // get() reaches the caller unchanged.
                throw new LocalizableRuntimeException("cloudLink", "schedule.policy.reference.unresolved");
            }
        }
    }

    /**
     * Update the descriptor status and fault cause
     *
     * @param cause   The cause of the fault (if active)
     * @param isFault true if a fault condition exists
     */
    protected void setFault(String cause, boolean isFault)
    {
        // makeFault sets or clears only the fault bit of the current status and leaves the other
        // bits alone.
        setStatus(BStatus.makeFault(getStatus(), isFault));
        setFaultCause(cause);
    }
    //endregion

    /////////////////////////////////////
    //region Fields
    /////////////////////////////////////

    //region Class
    static final Lexicon lex = Lexicon.make(BCloudScheduleExportPolicy.class);
    /**
     * Uses the same logger name as the policy container, so both classes write to one log
     * category.
     */
    static final Logger log = Logger.getLogger("cloudLink.channel.schedule");
    //endregion Class
    //endregion Fields

}
