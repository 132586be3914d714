package com.tridium.cloudLink.schedule;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.channel.BScheduleChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;

/**
 * The cloud schedule policy container
 */
@NiagaraType
@NiagaraProperty(
        name = "maxConcurrentExecutions",
        type = "int",
        defaultValue = "10",
        facets = @Facet(name = "BFacets.MIN", value = "MIN_THREAD_POOL_SIZE"))
@NiagaraActions({
        @NiagaraAction(
                name = "executeAll",
                flags = 256),
        @NiagaraAction(
                name = "retryFailedPolicies",
                flags = 256)
})
public class BCloudSchedulePolicyContainer extends BComponent
{
    // Lower bound for worker threads, also used as the min facet of maxConcurrentExecutions.
    private static final int MIN_THREAD_POOL_SIZE = 1;

    // region Properties

    // region Property "maxConcurrentExecutions"

    /**
     * Slot for the {@code maxConcurrentExecutions} property.
     * @see #getMaxConcurrentExecutions
     * @see #setMaxConcurrentExecutions
     */
    public static final Property maxConcurrentExecutions = newProperty(0, 10,
            BFacets.make("min", MIN_THREAD_POOL_SIZE));


    /**
     * Get the {@code maxConcurrentExecutions} property.
     * @see #maxConcurrentExecutions
     */
    public int getMaxConcurrentExecutions() { return getInt(maxConcurrentExecutions); }

    /**
     * Set the {@code maxConcurrentExecutions} property.
     * @see #maxConcurrentExecutions
     */
    public void setMaxConcurrentExecutions(int v) { setInt(maxConcurrentExecutions, v, null); }

    // endregion Property "maxConcurrentExecutions"

    // endregion Properties

    // region Actions

    // region Action "executeAll"

    /**
     * Slot for the {@code executeAll} action.
     * @see #executeAll()
     */
    public static final Action executeAll = newAction(256, null);

    /**
     * Invoke the {@code executeAll} action.
     * @see #executeAll
     */
    public void executeAll() { invoke(executeAll, null, null); }

    // endregion Action "executeAll"

    // region Action "retryFailedPolicies"

    /**
     * Slot for the {@code retryFailedPolicies} action.
     * @see #retryFailedPolicies()
     */
    public static final Action retryFailedPolicies = newAction(256, null);

    /**
     * Invoke the {@code retryFailedPolicies} action.
     * @see #retryFailedPolicies
     */
    public void retryFailedPolicies() { invoke(retryFailedPolicies, null, null); }

    // endregion Action "retryFailedPolicies"

    //endregion Actions

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BCloudSchedulePolicyContainer.class);

    //endregion Type

    //region Lifecycle and lifecycle support

    public boolean isParentLegal(BComponent parent) { return parent instanceof BScheduleChannel; }

    public boolean isChildLegal(BComponent child) { return child instanceof BCloudSchedulePolicy; }

    @Override
    public void started()
            throws Exception
    {
        super.started();
        int maxPoolSize = getMaxConcurrentExecutions();

        // Values below 1 are clamped, so 0 or -3 still runs one thread.
        if (maxPoolSize < 1)
        {
            maxPoolSize = 1;
        }

        // The queue and worker are created once and kept across stop and start, so a restart
        // reuses the same worker.
        if (asyncWorkQueue == null)
        {
            asyncWorkQueue = new CoalesceQueue(QUEUE_SIZE);
        }

        if (worker == null)
        {
            worker = new ThreadPoolWorker(asyncWorkQueue);
        }

        // The thread count is applied here only when a stopped worker is started. While it is
        // running, changed() updates it.
        if (!worker.isRunning())
        {
            worker.setMaxThreads(maxPoolSize);
            worker.start("CloudScheduleWorker");
        }
    }
    
    // Removes a dynamic retryLink slot if present, then stops the worker. A failed stop is logged,
    // not thrown, so stopping this component still completes.
    @Override
    public void stopped()
        throws Exception
    {
        super.stopped();
        Property retryLink = getProperty("retryLink");
        if (retryLink != null)
        {
            remove(retryLink);
        }
        if ((worker != null) && worker.isRunning())
        {
            try
            {
                worker.stop();
            }
            catch (Exception e)
            {
                log.log(Level.SEVERE, e, () -> "Unable to stop the Cloud Schedule ThreadPoolWorker");
            }
        }
    }

    // The worker's thread count follows edits to maxConcurrentExecutions at runtime, clamped to at
    // least 1 as in started().
    @Override
    public void changed(Property property, Context context)
    {
        if (isRunning() && maxConcurrentExecutions.equals(property) && worker != null)
        {
            int maxPoolSize = getMaxConcurrentExecutions();
            if (maxPoolSize < 1)
            {
                maxPoolSize = 1;
            }
            worker.setMaxThreads(maxPoolSize);
        }
        super.changed(property, context);
    }

    //endregion Lifecycle and lifecycle support

    //region Action execution
    public void doExecuteAll()
    {
        if (!isRunning())
        {
            return;
        }
        BCloudSchedulePolicy[] policies = (BCloudSchedulePolicy[])getChildren(BCloudSchedulePolicy.class);
        for (BCloudSchedulePolicy policy : policies)
        {
            if (policy.getEnabled())
            {
                policy.execute();
            }
        }
    }

    /**
     * Executes again every operational policy that is in fault
     */
    public void doRetryFailedPolicies()
    {
        if (!isRunning())
        {
            return;
        }
        BCloudSchedulePolicy[] policies = (BCloudSchedulePolicy[])getChildren(BCloudSchedulePolicy.class);
        for (BCloudSchedulePolicy policy : policies)
        {
            // Only operational policies in fault are retried; unoperational policies are skipped
            // even when faulted.
            if (!policy.isUnoperational() && policy.isFault())
            {
                policy.execute();
            }
        }
    }
    //endregion Action execution

    //region Utilities and support

    public final BScheduleChannel getChannel()
    {
        return ((BScheduleChannel)getParent());
    }

    /**
     * Get the policies in this container, keyed by the BControlSchedule of their ScheduleReference ord
     * - Only policies whose references validate without a fault are returned
     *
     * @return map of the well-defined Policies for this channel
     */
    public final Map<BControlSchedule, BCloudSchedulePolicy> getPoliciesBySchedule()
    {
        // Every call revalidates each policy, which may change fault status and readonly flags. If
        // two policies reference the same schedule, the later child replaces the earlier one.
        Map<BControlSchedule, BCloudSchedulePolicy> map = new HashMap<>();
        Arrays.stream(getChildren(BCloudSchedulePolicy.class)).forEach(policy -> {
            BControlSchedule schedule = policy.validatePolicyReferences();
            if (schedule != null)
            {
                map.put(schedule, policy);
            }
        });
        return map;
    }

    /**
     * Get the policies in this container, keyed by the CloudId of the BControlSchedule in their ScheduleReference ord
     * - Does NOT return Policies with missing CloudIds, as properly configured policies must have a cloudId for the schedule reference
     *
     * @return map of the well-defined Policies keyed by their schedule's cloudId for this channel
     */
    public final Map<String, BCloudSchedulePolicy> getPoliciesByCloudId()
    {
        // Policies whose schedule has no cloud id are left out. Of two policies with the same
        // cloud id, the later child wins.
        Map<String, BCloudSchedulePolicy> map = new HashMap<>();
        Arrays.stream(getChildren(BCloudSchedulePolicy.class)).forEach(policy -> {
            BAbstractSchedule schedule = policy.validatePolicyReferences();
            if (schedule != null)
            {
                Optional<String> scheduleCloudId = TagUtil.getCloudIdString(schedule);
                scheduleCloudId.ifPresent(s -> map.put(s, policy));
            }
        });
        return map;
    }

    /**
     * Get all ControlSchedules in the station that have a cloudId tag.
     * @return map from the cloudId of each found schedule to the schedule.
     */
    public static Map<String,BControlSchedule> getSchedulesByCloudId()
    {
        Map<String,BControlSchedule> map = new HashMap<>();
        // Queries the whole station with BQL, and try-with-resources closes the cursor. Rows that
        // are not ControlSchedules are skipped, and on a duplicate cloud id the last schedule
        // found wins.
        try (  TableCursor<?> cursor = ((BITable<?>) BOrd.make(FIND_ALL_SCHEDULES_ORD_STR).get()).cursor())
        {
            while (cursor.next())
            {
                Object o = cursor.get();
                if (o instanceof BControlSchedule)
                {
                    BControlSchedule cs = ((BControlSchedule)o);
                    Optional<String> optCloudId = TagUtil.getCloudIdString(cs);
                    optCloudId.ifPresent(s -> map.put(s, cs));
                }
            }
        }
        return map;
    }

    public static boolean isScheduleWritable(BControlSchedule schedule)
    {
        // Writability is the readonly slot flag in the parent, the same flag that import policies
        // set during validation.
        return !Flags.isReadonly(schedule.getParent(), schedule.getPropertyInParent());
    }

    public static boolean hasImportExt(BControlSchedule schedule)
    {
        return (schedule.getChildren(BScheduleImportExt.class)).length > 0;
    }

    @Override
    public void spy(SpyWriter out)
        throws Exception
    {
        // Worker details are only written while the container is running.
        if (isRunning())
        {
            if (worker != null)
            {
                worker.spy(out);
            }
        }
        super.spy(out);
    }
    //endregion

    /////////////////////////////////////
    //region Fields
    /////////////////////////////////////

    //region Class
    static final Logger log = Logger.getLogger("cloudLink.channel.schedule");
    private static final int DEFAULT_QUEUE_SIZE = 500;
    private static final int QUEUE_SIZE;

    protected static final String FIND_ALL_SCHEDULES_ORD_STR =
            "station:|slot:/|bql:select ordInSession from schedule:ControlSchedule";
    
    //endregion

    //region Instance
    Queue asyncWorkQueue; // Package access so that policies can post their actions
    private ThreadPoolWorker worker;
    //endregion
    //endregion Fields

    //region Static initializer
    //noinspection CallToSystemProperty
    static
    {
        // Queue capacity comes from the system property cloudLink.schedule.workerQueueSize. A
        // missing or non-numeric value gives the 500 default through Integer.getInteger, and
        // values below 1, such as 0 or -1, also fall back to 500.
        int size = Integer.getInteger("cloudLink.schedule.workerQueueSize", DEFAULT_QUEUE_SIZE);
        if (size < 1)
        {
            size = DEFAULT_QUEUE_SIZE;
        }
        QUEUE_SIZE = size;
    }
    //endregion Static initializer
}
