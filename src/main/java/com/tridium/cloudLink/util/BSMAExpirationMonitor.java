package com.tridium.cloudLink.util;

import com.tridium.cloudLink.BCloudConnectionService;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFormat;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * As long as Software Maintenance (SMA) expiration time is present in the device license,
 * this class monitors the current time to determine if that SMA subscription has expired.
 * If the expiration is within 'warnBelow' days of expiration, an alarm is generated
 * {@link #checkInterval} if specified in days will determine how often this time check occurs.
 * This class also calculates the days remaining until the subscription expires
 * <p>
 * When the SMA passes its expiration timestamp, the status of the cloud connection service is set to fault.
 */
@NiagaraType
@NiagaraProperties({
@NiagaraProperty(
        name = "exempt",
        type = "boolean",
        defaultValue = "false",
        flags = 7),

@NiagaraProperty(
        name = "mode",
        type = "BSMAExpirationMonitorMode",
        defaultValue = "BSMAExpirationMonitorMode.DEFAULT",
        flags = 264),

@NiagaraProperty(
        name = "warnBelow",
        type = "int",
        defaultValue = "30",
        flags = 264,
        facets = {
                @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"day\")"),
                @Facet(name = "BFacets.MIN", value = "BInteger.make(1)"),
                @Facet(name = "BFacets.MAX", value = "BInteger.make(180)")
        }
),
@NiagaraProperty(
        name = "checkInterval",
        type = "BRelTime",
        defaultValue = "BRelTime.DAY",
        flags = 261),
@NiagaraProperty(
        name = "alarmSourceInfo",
        type = "BAlarmSourceInfo",
        defaultValue = "initAlarmSourceInfo()"),
@NiagaraProperty(
        name = "remaining",
        type = "BStatusNumeric",
        defaultValue = "new BStatusNumeric(-1, BStatus.stale)",
        flags = 9,
        facets = {
                @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"day\")"),
                @Facet(name = "BFacets.PRECISION", value = "BInteger.make(0)")

        }
)
})

@NiagaraActions({
@NiagaraAction(
        name = "checkMaintenanceExpiration",
        flags = 16),

@NiagaraAction(
        name = "ackAlarm",
        parameterType = "BAlarmRecord",
        defaultValue = "new BAlarmRecord()",
        returnType = "BBoolean",
        flags = 4
)
})
public class BSMAExpirationMonitor
        extends BComponent
        implements BIAlarmSource {


    /*
     * Public API
     */

    /**
     * @return true if the device is exempt from an SMA check
     */
    public boolean getExempt() {
        return getBoolean(exempt);
    }

    /**
     * Set whether the device has an SMA expiration requirement
     * @param exempt true if the device is exempt from the SMA check.
     */
    public void setExempt(boolean exempt) {
        setBoolean(BSMAExpirationMonitor.exempt, exempt, null);
    }

    /**
     * @return the mode of the SMA expiration monitor
     */
    public BSMAExpirationMonitorMode getMode() {
        return (BSMAExpirationMonitorMode) get(mode);
    }

    /**
     * Set the mode of the SMA expiration monitor
     *
     * @param mode monitor mode
     */
    public void setMode(BSMAExpirationMonitorMode mode) {
        set(BSMAExpirationMonitor.mode, mode, null);
    }

    /**
     * @return the number of days before expiration when warning alarm will be raised
     */
    public int getWarnBelow() {
        return getInt(warnBelow);
    }

    /**
     * Set the number of days before expiration when warning alarm will be raised
     * Range 1 to 180 days.
     *
     * @param days number of days before expiration at which the warning is raised
     */
    public void setWarnBelow(int days) {
        setInt(warnBelow, days, null);
    }

    /**
     * @return the time to wait between checking for updated expiration
     */
    public BRelTime getCheckInterval() {
        return (BRelTime) get(checkInterval);
    }

    /**
     * Set the time to wait between checking for updated expiration.
     * If no value is specified, defaults to #BRelTime.DAY
     *
     * @param time timer to use between checks for updated expiration monitor
     */
    public void setCheckInterval(BRelTime time) {
        set(checkInterval, time, null);
    }

    /**
     * @return alarm source information for this monitor
     */
    public BAlarmSourceInfo getAlarmSourceInfo() {
        return (BAlarmSourceInfo) get(alarmSourceInfo);
    }

    /**
     * Set the alarm source information for this SMA monitor
     *
     * @param asi source information
     */
    public void setAlarmSourceInfo(BAlarmSourceInfo asi) {
        set(alarmSourceInfo, asi, null);
    }

    /**
     * @return the calculated number of days remaining in the SMA 
     */
    public BStatusNumeric getRemaining() {
        return (BStatusNumeric) get(remaining);
    }

    /**
     * Sets the number of days remaining in the SMA.
     *
     * @param days days remaining.
     */
    public void setRemaining(BStatusNumeric days) {
        set(remaining, days, null);
    }

    /**
     * Action that evaluates the current SMA against current time and recalculates #remaining
     */
    public void checkMaintenanceExpiration() {
        invoke(checkMaintenanceExpiration, null, null);
    }

    //region Ack Alarm
    /**
     * Ack an alarm.
     *
     * @param alarmRecord the alarm record received.
     */
    public BBoolean ackAlarm(BAlarmRecord alarmRecord) {
        return (BBoolean) invoke(ackAlarm, alarmRecord, null);
    }
    //endregion Ack Alarm

    /*
     * Lifecycle and implementation methods
     */
    @Override
    public Type getType() {
        return TYPE;
    }

    @Override
    public void started()
            throws Exception {
        if (((BCloudConnectionService) getParent()).isFatalFault()) {
            return;
        }

        executorService = ExecutorUtil.newSingleThreadBackgroundExecutor("cloudLinkSmaExpirationMonitor", 1, TimeUnit.MINUTES);
        alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
        setExempt(LicenseLimit.isSmaExempt());

        // check now and schedule future checks based on warning configuration
        checkMaintenanceExpiration();
    }

    @Override
    public void stopped()
            throws Exception {
        cancelTicket();
        if (executorService != null){
            executorService.shutdown();
        }
    }

    /**
     * Evaluate the SMA expiration on any changes to mode or warnBelow.
     *
     * @param property the changed property.
     * @param context the property caller's context.
     */
    @Override
    public void changed(Property property, Context context) {
        if (isRunning() && (property.equals(mode) || property.equals(warnBelow))) {
            checkMaintenanceExpiration();
        }
    }

    /**
     * Evaluates expiration and sets alarms as appropriate to configuration.
     */
    public void doCheckMaintenanceExpiration() {
        synchronized (checkLock) {
            logCurrentValues();
            if (getMode() == BSMAExpirationMonitorMode.disabled) {
                reportDisabled();
            }
            else if (LicenseLimit.isSmaExempt()) {
                reportOk();
                return;
            } else {
                Optional<Long> optSmaExpirationTsMillis = getSmaExpiration();

                //report NO sma if subscription expiration unknown
                if (!optSmaExpirationTsMillis.isPresent()) {
                    reportNoSma();
                    return;
                } else {

                    long expiration = optSmaExpirationTsMillis.get();
                    long now = BAbsTime.now().getMillis();
                    log.finest(()->"SMA Expiration: " + BAbsTime.make(expiration));

                    if (now >= expiration) {
                        reportExpired();
                    } else {
                        updateDaysRemaining(now, expiration);
                        long nowPlusWarning = now + (getWarnBelow() * 86_400_000L);
                        if (nowPlusWarning >= expiration) {
                            reportWarning();
                        } else {
                            reportOk();
                        }

                        scheduleNextCheck();
                    }
                }
            }

            logCurrentValues();
        }
    }

    //region Report various mode states and manage alarms and faults
    /**
     * Disables monitoring for this device
     */
    private void reportDisabled() {
        cancelTicket();
        getRemaining().setStatusDisabled(true);
        getRemaining().setStatusInAlarm(false);
        getRemaining().setStatusFault(false);

        if (!getExempt()) {
            log.info("SMA Expiration Monitor Disabled");
        }
    }

    /**
     * Device is out of SMA warning period. Basic ok status is reported with no status flags or alarm raised.
     */
    private void reportOk() {
        log.fine(() -> "Expiration check passed ok");

        if (getRemaining().getStatus().isAlarm()) {
            try {
                alarmSupport.toNormal(Context.NULL);
                getRemaining().setStatusInAlarm(false);
                getRemaining().setStatusFault(false);
            } catch (Exception ex) {
                log.log(Level.WARNING, "Cannot process normal alarm: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
            }
        }
    }

    /**
     * Device SMA is within the current warning window. Log warning message and raise alarm if #mode set to warning
     */
    private void reportWarning() {
        log.info(LOG_WARNING + getRemaining());

        // remove any previous fault condition
        if(getRemaining().getStatus().isFault()) {
            getRemaining().setStatusFault(false);
            ((BCloudConnectionService)getParent()).initLicenseProperty();
        }

        if (!getRemaining().getStatus().isAlarm() && BSMAExpirationMonitorMode.warning == getMode()) {
            try {
                BAlarmRecord rec = alarmSupport.newOffnormalAlarm();
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Raising offNormal SMA Warning:" + rec);
                }
                getRemaining().setStatusInAlarm(true);
                getRemaining().setStatusUnackedAlarm(true);
            } catch (Exception ex) {
                log.log(Level.WARNING, "Cannot process off normal alarm: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
            }
        }
    }

    /**
     * No expiration found for this device. Log warning and report fault.
     */
    private void reportNoSma() {
        log.warning(LOG_NO_SMA);

        try {
            if (!((BCloudConnectionService)getParent()).isFatalFault()) {
                ((BCloudConnectionService)getParent()).configFatal(lex.getText("noSma"));
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Could not update Cloud Connection Service fault cause", log.isLoggable(Level.FINE) ? ex : null);
        }
    }

    /**
     * SMA expired. Log warning, raise fault status, and alarm if one is not already reported.
     */
    private void reportExpired() {
        log.warning(LOG_WARNING + 0);

        try {
            ((BCloudConnectionService)getParent()).setStatus(BStatus.fault);
            ((BCloudConnectionService)getParent()).setFaultCause(lex.getText("smaExpired"));
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Could not update Cloud Connection Service fault cause", log.isLoggable(Level.FINE) ? ex : null);
        }

        if (!getRemaining().getStatus().isFault()) {
            try {
                BAlarmRecord fault = alarmSupport.newFaultAlarm();
                getRemaining().setStatusFault(true);
                getRemaining().setStatusInAlarm(true);
                getRemaining().setStatusUnackedAlarm(true);
                getRemaining().setValue(0);
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Raising Fault for expired SMA: " + fault);
                }
            } catch (Exception ex) {
                log.log(Level.WARNING, "Cannot process fault alarm for expired SMA", log.isLoggable(Level.FINE) ? ex: null);
            }
        }
    }
    //endregion Report various mode states and manage alarms and faults

    /**
     * Ack the alarm per the framework
     *
     * @param alarmRecord alarm record to ack
     * @return BBoolean indicating if ack was successful
     */
    public BBoolean doAckAlarm(BAlarmRecord alarmRecord) {
        log.fine(()->"Entering doAckAlarm");

        log.fine(()->"Entering AckAlarm " + alarmRecord);
        try {
            BBoolean result = BBoolean.make(alarmSupport.ackAlarm(alarmRecord));
            if (!alarmRecord.getAckRequired()) {
                log.finest(()->"Removing unack status");
                getRemaining().setStatusUnackedAlarm(false);
            }
            return result;
        } catch (Exception ex) {
            log.log(Level.WARNING, "Cannot process alarm ack: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
        }

        return BBoolean.FALSE;
    }

    /**
     * Query the license for the SMA expiration date. If expiration unknown returns Optional.empty();
     *
     * @return Optional containing expiration millis, Optional.empty() if unknown expiration
     */
    private Optional<Long> getSmaExpiration(){
        Optional<Long> expirationOp = LicenseLimit.getSmaExpiration();
        if(!expirationOp.isPresent() && !getExempt()){
            log.info("SMA expiration date unavailable.");
        }

        return expirationOp;
    }

    /**
     * Get the days remaining until expiration and set the value on the status numeric #remaining
     * @param now timestamp millis for now
     * @param expiration timestamp millis for when SMA will expire
     */
    private void updateDaysRemaining(long now, long expiration) {
        // Update remaining days and clear the stale flag
        int remain = getDaysRemaining(now, expiration);
        getRemaining().setStatus(BStatus.make(getRemaining().getStatus(), BStatus.STALE, false));
        getRemaining().setValue(remain);
    }

    /**
     * Helper used for log levels FINEST
     */
    private void logCurrentValues(){
        log.finest(() -> "Current values: " + getRemaining() + " svc: " + ((BCloudConnectionService)getParent()).getStatus());
    }

    /**
     * Helper method to convert current and expiration to remaining days.
     *
     * @param now timestamp millis for now
     * @param expiration timestamp for when SMA will expire
     * @return the number of days represented by millis between 'now' and 'expiration'
     */
    public static int getDaysRemaining(long now, long expiration) {
        long daysRemain = (expiration - now) / 86_400_000L; // avoid rounding to obtain truncated days using integer truncation. 60 * 60 * 24 * 1000 = 1 day
        int days = Math.toIntExact(daysRemain);
        if (log.isLoggable(Level.FINE)) {
            log.fine("Calculating days remaining as (" + expiration + '-' + now + ") / " + 86_400_000L + " = " + daysRemain + 'L' + " [i:" + days + ']');
        }
        return days;

    }

    /**
     * Calculate the next SMA check and schedule an expiration check based on #checkInterval property.
     */
    private void scheduleNextCheck() {
        cancelTicket();

        if (isRunning()) {
            BAbsTime nextTime = BAbsTime.now().add(getCheckInterval());
            log.fine(() -> "Scheduling next SMA Expiration check for " + nextTime);
            smaSchedule = Clock.schedule(this, nextTime, checkMaintenanceExpiration, null);
        }
    }

    /**
     * Runs the checkMaintenanceExpiration action on the monitor's background executor;
     * all other actions are posted normally.
     *
     * @param action the posted action
     * @param cxt    facts about the action caller's context
     * @return null when the check runs on the executor, otherwise the result of the normal post
     */
    @Override
    public IFuture post(Action action, BValue argument, Context cxt) {
        if (checkMaintenanceExpiration.equals(action)) {
            if (executorService != null) executorService.execute(new Invocation(this, action, argument, cxt));
        } else {
            return super.post(action, argument, cxt);
        }

        //Completion code ignored.
        return null;
    }

    /**
     * Cancel the scheduled @code{smaSchedule} ticket, if not already canceled.
     */
    private void cancelTicket() {
        if (!smaSchedule.isExpired()) {
            smaSchedule.cancel();
            smaSchedule = Clock.expiredTicket;
        }
    }

    public BCloudConnectionService service(){
        return (BCloudConnectionService)getParent();
    }

    @Override
    public boolean isParentLegal(BComponent parent) {
        return parent instanceof BCloudConnectionService;
    }

    @Override
    public boolean isChildLegal(BComponent component) {
        return false;
    }

    public boolean isNavChild() {
        return false;
    }


    /*
     * Private Helpers
     */

    /**
     * Create the BAlarmSourceInfo object for the SMA monitor
     *
     * @return alarm source information
     */
    static BAlarmSourceInfo initAlarmSourceInfo() {
        BAlarmSourceInfo asi = new BAlarmSourceInfo();
        asi.setSourceName(BFormat.make("%parent.parent.displayName%.%parent.displayName%"));
        asi.setToFaultText(BFormat.make("%lexicon(cloudLink:smaExpired)%"));
        asi.setToOffnormalText(BFormat.make("%lexicon(cloudLink:smaWarn)%"));
        asi.setToNormalText(BFormat.make("%lexicon(cloudLink:smaOk)%"));
        asi.setAlarmIcon(BOrd.make("module://icons/x16/braces.png"));
        return asi;
    }

    @Override
    public BIcon getIcon() {
        return icon;
    }

    // State variable
    private Clock.Ticket smaSchedule = Clock.expiredTicket;
    private AlarmSupport alarmSupport;
    private ExecutorService executorService;
    static final Logger log = Logger.getLogger("cloudLink.smaMonitor");
    static final Lexicon lex = Lexicon.make(BSMAExpirationMonitor.class);
    private static final String LOG_WARNING = "CloudLink requires active Software Maintenance. Remaining days: ";
    private static final String LOG_NO_SMA = "CloudLink requires active Software Maintenance.  No active maintenance found in license";
    private static final String PLATFORM_TYPE_NCS = "NCS";
    private static final BIcon icon = BIcon.std("monitor.png");
    // used when accessing critical section between event from services and user actions
    private final Object checkLock = new Object();

    /*
     -----------------------------------------------------------------------
     * Type Information
     -----------------------------------------------------------------------
     */

    @Generated
    public static final Property exempt = newProperty(7, false, null);

    @Generated
    public static final Property mode = newProperty(264, BSMAExpirationMonitorMode.DEFAULT, null);

    @Generated
    public static final Property warnBelow = newProperty(264, 30, BFacets.make(BFacets.make(BFacets.make("units", UnitDatabase.getUnit("day")), BFacets.make("min", BInteger.make(1))), BFacets.make("max", BInteger.make(180))));

    @Generated
    public static final Property checkInterval = newProperty(261, BRelTime.DAY, null);

    @Generated
    public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

    @Generated
    public static final Property remaining = newProperty(9, new BStatusNumeric(-1, BStatus.stale), BFacets.make(BFacets.make("units", UnitDatabase.getUnit("day")), BFacets.make("precision", BInteger.make(0))));

    @Generated
    public static final Action checkMaintenanceExpiration = newAction(16, null);

    @Generated
    public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);

    @Generated
    public static final Type TYPE = Sys.loadType(BSMAExpirationMonitor.class);

}
