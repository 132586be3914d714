package com.tridium.cloudLink.backup;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BBackupChannel;
import com.tridium.cloudLink.util.BICachingCertificateConsumer;
import com.tridium.cloudLink.util.BRunnableNamedJob;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.security.SecretChars;
import com.tridium.util.ThrowableUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.category.BCategoryMask;
import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * BCloudBackupPolicy initiates the backup process by running a backup job
 * at the configured execution time. Using the backup channel it is placed under,
 * it uploads the backup file into cloud storage.
 */
@NiagaraType
@NiagaraProperty(name = "executionTime",
        type = "BTimeTrigger",
        defaultValue = "DEFAULT_TIME_TRIGGER",
        override = true)
@NiagaraProperty(name = "backupNote",
        type = "String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.MAX", value = "NOTE_MAX_CHARS"))
@NiagaraProperty(name = "encryptionKey",
        type = "BCloudBackupEncryptionKeyConfig",
        defaultValue = "new BCloudBackupEncryptionKeyConfig()")
@NiagaraProperty(name = "excludeFiles",
        type = "BString",
        defaultValue = "*.lock;*backup*;console.*;config.bog.b*;config_backup*;dirty.fl")
@NiagaraProperty(name = "excludeFolders",
        type = "BOrdList",
        defaultValue = "BOrdList.make(new BOrd[] { BOrd.make(\"file:^^webFileCache\"), BOrd.make(\"file:^^cloudLinkModel\")," +
                " BOrd.make(\"file:^^cloudLinkSchedule\"), BOrd.make(\"file:^^orientSystemDb\") })",
        facets = {
                @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE"),
                @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:IDirectory\")")
        })
@NiagaraProperty(name = "alarmOnFailure",
        type = "boolean",
        defaultValue = "true")
@NiagaraProperty(name = "alarmSourceInfo",
        type = "BAlarmSourceInfo",
        defaultValue = "initAlarmSourceInfo()")
@NiagaraProperty(name = "initialRetryInterval",
        type = "int",
        defaultValue = "1",
        facets = @Facet("BFacets.make(BFacets.MIN, BInteger.make(1))"))
@NiagaraProperty(name = "maxRetryInterval",
        type = "int",
        defaultValue = "96")
@NiagaraAction(
        name = "ackAlarm",
        parameterType = "BAlarmRecord",
        defaultValue = "new BAlarmRecord()",
        returnType = "BBoolean",
        flags = 4)
public class BCloudBackupPolicy extends BAbstractDescriptor
        implements BIAlarmSource, BICachingCertificateConsumer
{
/*- <editor-fold defaultstate="collapsed" desc=" BEGIN PROPERTIES ">  -*/


    /**
     * Slot for executionTime
     */
    @Generated
    public static final Property executionTime = newProperty( 0, CloudLinkConstants.DEFAULT_TIME_TRIGGER, null );

    /**
     * Slot for backupNote
     */
    @Generated
    public static final Property backupNote = newProperty( 0, "", BFacets.make( "max", 1024 ) );

    /**
     * Get the {@code backupNote} property.
     * @see #backupNote
     */
    @Generated
    public String getBackupNote() { return getString( backupNote ); }

    /**
     * Set the {@code backupNote} property.
     * @see #backupNote
     */
    @Generated
    public void setBackupNote( String v ) { setString( backupNote, v, null ); }

    /**
     * Slot for encryptionKey
     */
    @Generated
    public static final Property encryptionKey = newProperty( 0, new BCloudBackupEncryptionKeyConfig(), null );

    /**
     * Get the {@code encryptionKey} property.
     * @see #encryptionKey
     */
    @Generated
    public BCloudBackupEncryptionKeyConfig getEncryptionKey() { return (BCloudBackupEncryptionKeyConfig)get( encryptionKey ); }

    /**
     * Set the {@code encryptionKey} property.
     * @see #encryptionKey
     */
    @Generated
    public void setEncryptionKey( BCloudBackupEncryptionKeyConfig v ) { set( encryptionKey, v, null ); }

    /**
     * Slot for excludeFiles
     */
    @Generated
    public static final Property excludeFiles = newProperty( 0, "*.lock;*backup*;console.*;config.bog.b*;config_backup*;dirty.fl", null );

    /**
     * Get the {@code excludeFiles} property.
     * @see #excludeFiles
     */
    @Generated
    public String getExcludeFiles() { return getString( excludeFiles ); }

    /**
     * Set the {@code excludeFiles} property.
     * @see #excludeFiles
     */
    @Generated
    public void setExcludeFiles( String v ) { setString( excludeFiles, v, null ); }

    /**
     * Slot for excludeFolders
     */
    @Generated
    public static final Property excludeFolders = newProperty( 0, BOrdList.make( new BOrd[]{
            BOrd.make( "file:^^webFileCache" ), BOrd.make( "file:^^cloudLinkModel" ),
            BOrd.make( "file:^^cloudLinkSchedule" ), BOrd.make( "file:^^orientSystemDb" )} ),
            BFacets.make( BFacets.make( BFacets.MULTI_LINE, BBoolean.TRUE ),
                    BFacets.make( BFacets.TARGET_TYPE, BString.make( "baja:IDirectory" ) ) ) );

    /**
     * Get the {@code excludeFolders} property.
     * @see #excludeFolders
     */
    @Generated
    public BOrdList getExcludeFolders() { return (BOrdList)get( excludeFolders ); }

    /**
     * Set the {@code excludeFolders} property.
     * @see #excludeFolders
     */
    @Generated
    public void setExcludeFolders( BOrdList v ) { set( excludeFolders, v, null ); }

    /**
     * Slot for alarmOnFailure
     */
    @Generated
    public static final Property alarmOnFailure = newProperty( 0, true, null );

    /**
     * Get the {@code alarmOnFailure} property.
     * @see #alarmOnFailure
     */
    @Generated
    public boolean getAlarmOnFailure() { return getBoolean( alarmOnFailure ); }

    /**
     * Set the {@code alarmOnFailure} property.
     * @see #alarmOnFailure
     */
    @Generated
    public void setAlarmOnFailure( boolean v ) { setBoolean( alarmOnFailure, v, null ); }

    /**
     * Slot for alarmSourceInfo
     */
    @Generated
    public static final Property alarmSourceInfo = newProperty( 0, initAlarmSourceInfo(), null );

    /**
     * Get the {@code alarmSourceInfo} property.
     * @see #alarmSourceInfo
     */
    @Generated
    public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get( alarmSourceInfo ); }

    /**
     * Set the {@code alarmSourceInfo} property.
     * @see #alarmSourceInfo
     */
    @Generated
    public void setAlarmSourceInfo( BAlarmSourceInfo v ) { set( alarmSourceInfo, v, null ); }

    /**
     * Slot for initialRetryInterval
     */
    @Generated
    public static final Property initialRetryInterval = newProperty( 0, 1, BFacets.make( BFacets.MIN, BInteger.make( 1 ) ) );

    /**
     * Get the {@code initialRetryInterval} property.
     * @see #initialRetryInterval
     */
    @Generated
    public int getInitialRetryInterval() { return getInt( initialRetryInterval ); }

    /**
     * Set the {@code initialRetryInterval} property.
     * @see #initialRetryInterval
     */
    @Generated
    public void setInitialRetryInterval( int v ) { setInt( initialRetryInterval, v, null ); }

    /**
     * Slot for maxRetryInterval
     */
    @Generated
    public static final Property maxRetryInterval = newProperty( 0, 96, null );

    /**
     * Get the {@code maxRetryInterval} property.
     * @see #maxRetryInterval
     */
    @Generated
    public int getMaxRetryInterval() { return getInt( maxRetryInterval ); }

    /**
     * Set the {@code maxRetryInterval} property.
     * @see #maxRetryInterval
     */
    @Generated
    public void setMaxRetryInterval( int v ) { setInt( maxRetryInterval, v, null ); }

    /**
     * Slot for the {@code ackAlarm} action.
     * @see #ackAlarm(BAlarmRecord parameter)
     */
    @Generated
    public static final Action ackAlarm = newAction( 4, new BAlarmRecord(), null );

    /**
     * Invoke the {@code ackAlarm} action.
     * @see #ackAlarm
     */
    @Generated
    public BBoolean ackAlarm( BAlarmRecord parameter ) { return (BBoolean)invoke( ackAlarm, parameter, null ); }

/*- end <editor-fold> -*/

/*- <editor-fold defaultstate="collapsed" desc=" BEGIN TYPE ">  -*/

    //region Type
    @Override
    @Generated
    public Type getType() { return TYPE; }

    @Generated
    public static final Type TYPE = Sys.loadType( BCloudBackupPolicy.class );
    //endregion

/*- end <editor-fold> -*/


    /**
     * Sets up alarm support, the retry state and the default excludes and execution time.
     */
    @Override
    public void started()
            throws Exception
    {
        super.started();
        alarmSupport = new AlarmSupport( this, getAlarmSourceInfo() );

        // reset the retry state so that the next retry check starts over
        retryFailuresCount = 0;
        retryInterval = getInitialRetryInterval();
        Sys.findService( BIDataRecoveryService.TYPE ).ifPresent( s ->
        {
            // additional setup for dataRecovery always exclude dataRecovery folder from backups
            BOrd newExclude = BOrd.make( "file:^^dataRecovery" );
            boolean addToExclude = true;
            for( BOrd existingOrd : getExcludeFolders().toArray() )
            {
                if( existingOrd.equals( newExclude ) )
                {
                    addToExclude = false;
                    break;
                }
            }

            if( addToExclude )
            {
                setExcludeFolders( BOrdList.add( getExcludeFolders(), newExclude ) );
            }
        } );

        // While the default trigger mode is still in use, move the backup to a random day of the week.
        BTimeTrigger currentBackupTime = getExecutionTime();
        if ( currentBackupTime.getTriggerMode().equals( CloudLinkConstants.DEFAULT_TRIGGER_MODE ) )
        {
            int randomDayIndex = (int)( Math.random() * DAYS.length );
            BDaysOfWeekBits randomDay = DAYS[ randomDayIndex ];
            setExecutionTime( new BTimeTrigger( BDailyTriggerMode.make( BTime.make( 3, 0, 0 ), randomDay, BRelTime.makeHours( 4 ) ) ) );
        }
    }

    //region Changed callback

    /**
     * Changed callback to detect status change
     */
    @Override
    public void changed( Property property, Context cx )
    {
        if( !isRunning() )
        {
            return;
        }
        super.changed( property, cx );
        // if the policy becomes disabled while the job is running, the job is canceled
        if( property.equals( status ) && getStatus().isDisabled() && jobRunning.get() && job != null && job.isAlive() )
        {
            job.log().message( "cloudLink",
                    "backup.job.canceledByDisabled" );
            job.cancel();
        }
    }
    //endregion

    //region isParentLegal override

    /**
     * Enforces the 1 to many relation between BCloudBackupPolicyContainer and BCloudBackupPolicy
     */
    public final boolean isParentLegal( BComponent parent )
    {
        return parent instanceof BCloudBackupPolicyContainer;
    }
    //endregion

    //region Do Execute callback

    /**
     * Do execute is called every time we need to run the backup.
     */
    public void doExecute()
    {
        try
        {
            //don't run if the policy is down !
            if( !isRunning() )
            {
                return;
            }

            BBackupChannel channel = getChannel();

            // Check parents
            if( channel == null )
            {
                log.severe( "Cloud Backup Policy execution failed. Backup channel not found." );
                return;
            }

            // There should be a job provided via the postExecute call.
            if( job == null )
            {
                log.severe( "Cloud Backup Policy execution failed. There is no job to create the backup." );
                return;
            }

            // Register the job events
            job.log().message( "cloudLink", "backup.job.start" );
            job.setJobState( BJobState.running );

            executeInProgress();

            String note = truncateNote( job, getBackupNote() );
            BPassword encryptionKey = getSelectedEncryptionKey();

            channel.backup( job, getExcludeFiles(), getExcludeFolders(), note, encryptionKey, context )
                    .handle( ( result, exception ) ->
                    {
                        if( exception != null )
                        {
                            if( exception instanceof InterruptedException )
                            {
                                handleInterruptedException( (InterruptedException)exception );
                            }
                            else
                            {
                                handleException( exception );
                            }
                        }
                        else
                        {
                            // Notify policy of successful execution.
                            executeOk();
                            job.log().message( "cloudLink", "backup.job.backupSuccess" );
                            job.success();
                        }
                        return null;
                    } )
                    .join();
        }
        finally
        {
            // reset job based flags regardless of outcome.
            jobRunning.set( false );
            context = null;
        }
    }
    //endregion

    //region AckAlarm
    public final BBoolean doAckAlarm( BAlarmRecord ackRequest )
    {
        BBoolean alarmAck = BBoolean.make( processAlarmAck( alarmSupport, ackRequest ) );
        if( alarmAck.getBoolean() )
        {
            setStatus( BStatus.make( getStatus(), BStatus.UNACKED_ALARM, false ) );
        }
        return alarmAck;
    }
    //endregion

    //region CategoryMask

    @Override
    public final BCategoryMask getCategoryMask()
    {
        return getParent() == null ? super.getCategoryMask() : getParent().asComponent().getCategoryMask();
    }

    @Override
    public final BCategoryMask getAppliedCategoryMask()
    {
        return getParent() == null ? super.getAppliedCategoryMask() : getParent().asComponent().getAppliedCategoryMask();
    }
    //endregion

    //region UpdateStatus

    /**
     * Recomputes the disabled and fault status bits from the backup channel and the last execution results.
     */
    public void updateStatus()
    {

        int newStatus = getStatus().getBits();
        BBackupChannel channel = getChannel();
        if( channel == null )
        {
            setFaultCause( lex.get( "backup.policy.wrongParent", "not in backup container" ) );
            newStatus |= BStatus.FAULT;
        }
        else
        {
            // Disabled
            if( channel.getStatus().isDisabled() || !getEnabled() )
            {
                newStatus = newStatus | BStatus.DISABLED;
            }
            else
            {
                newStatus = newStatus & ~BStatus.DISABLED;
            }

            // Fault
            if( channel.getStatus().isFault() || ( !getLastFailure().isNull() &&
                    getLastFailure().isAfter( getLastSuccess() ) ) )
            {
                newStatus = newStatus | BStatus.FAULT;
            }
            else
            {
                newStatus = newStatus & ~BStatus.FAULT;
            }
        }

        if( newStatus == getStatus().getBits() )
        {
            return;
        }
        setStatus( BStatus.make( newStatus ) );
    }
    //endregion

    //region ExecuteOk

    @Override
    public void executeOk()
    {
        // reset the retry state after a successful backup
        retryInterval = getInitialRetryInterval();
        retryFailuresCount = 0;

        // On success if there was an alarm set it to normal
        if( getStatus().isAlarm() )
        {
            processAlarmNormal( alarmSupport );
            setStatus( BStatus.make( getStatus(), BStatus.ALARM, false ) );
        }
        super.executeOk();
    }
    //endregion

    //region ExecuteFail with reason

    /**
     * Raises an offnormal alarm when alarming on failure is enabled, then records the failure.
     */
    @Override
    public final void executeFail( String reason )
    {
        if( getAlarmOnFailure() && !getStatus().isAlarm() )
        {
            if( reason == null )
            {
                reason = "";
            }
            boolean ackRequired = processAlarmOffnormal( alarmSupport, getAlarmSourceInfo(), reason );
            int newStatus = getStatus().getBits();
            newStatus |= BStatus.ALARM;
            if( ackRequired )
            {
                newStatus |= BStatus.UNACKED_ALARM;
            }
            setStatus( BStatus.make( newStatus ) );
        }

        super.executeFail( reason );
    } //endregion

    boolean retryReady()
    {
        ++retryFailuresCount;
        if( retryFailuresCount % retryInterval == 0 )
        {
            retryInterval *= BACKOFF_FACTOR;
            if( retryInterval > getMaxRetryInterval() )
            {
                retryInterval = getMaxRetryInterval();
            }
            retryFailuresCount = 0;
            return true;
        }

        return false;
    }

    //region PostExecute

    /**
     * Submits the backup job to run asynchronously. Fails if a backup job is already in progress.
     *
     * @param action invoke execute
     * @param arg    action arg (null)
     * @param cx     execution context
     * @return always null
     */
    protected IFuture postExecute( Action action, BValue arg, Context cx )
    {
        if( jobRunning.getAndSet( true ) )
        {
            String msg = "Unable to start cloud backup. A backup job is already in progress.";
            log.warning( msg );
            executeFail( msg );
            return null;
        }
        // try to submit the job to start backup process
        try
        {
            context = cx;
            job = makeJob( new Invocation( this, action, arg, cx ) );
            job.submit( cx );
            log.fine( "Backup job started" );
        }
        catch( Exception ex )
        {
            String msg = "Unable to start cloud backup. An error occurred while submitting the job.";
            log.log( Level.WARNING, msg, log.isLoggable( Level.FINE ) ? ex : null );
            jobRunning.getAndSet( false );
            job = null;
            context = null;
            executeFail( msg );
        }
        return null;
    }

    @Override
    public Action getCertificateUpdateAction()
    {
        return execute;
    }
    //endregion

    //region Job management

    /**
     * Create a new backup job
     *
     * @param invocation Invocation to schedule as job
     * @return Backup job
     */
    protected BJob makeJob( Invocation invocation )
    {
        BRunnableNamedJob namedJob = new BRunnableNamedJob( invocation, 1 );
        namedJob.setJobName( lex.get( "backup.job.name" ) );
        return namedJob;
    }

    protected void handleInterruptedException( InterruptedException interExcept )
    {
        executeFail( lex.get( "backup.job.canceled" ) );
        job.canceled();
    }

    protected void handleException( Throwable except )
    {
        log.log( Level.WARNING, "Exception in backup job", log.isLoggable( Level.FINE ) ? except : null );
        executeFail( ThrowableUtil.dumpToString( except, 1 ) );
        job.failed( except );
    }

    /**
     * Returns the nearest BBackupChannel ancestor.
     *
     * @return The backup channel or null.
     */
    protected BBackupChannel getChannel()
    {
        BComplex parent = getParent();
        while( parent != null && !( parent instanceof BBackupChannel ) )
        {
            parent = parent.getParent();
        }
        return (BBackupChannel)parent;
    }

    //endregion

    //region Alarming

    private static BAlarmSourceInfo initAlarmSourceInfo()
    {
        BAlarmSourceInfo asi = new BAlarmSourceInfo();
        asi.setSourceName( BFormat.make( "CloudLink %parent.parent.parent.displayName% %parent.displayName%" ) );
        asi.setToOffnormalText( BFormat.make( "%lexicon(cloudLink:backup.failure)%" ) );
        asi.setToNormalText( BFormat.make( "%lexicon(cloudLink:backup.success)%" ) );
        return asi;
    }

    /**
     * Process Normal Alarm.
     *
     * @param support {@link AlarmSupport} instance to use for alarm normal processing
     */
    protected static void processAlarmNormal( AlarmSupport support )
    {
        try
        {
            support.toNormal( null );
        }
        catch( Exception ex )
        {
            log.log( Level.WARNING, "Cannot process Normal alarm:" + ex.getMessage(),
                    log.isLoggable( Level.FINE ) ? ex : null );
        }
    }

    /**
     * Process Offnormal Alarm.
     *
     * @param support {@link AlarmSupport} instance to use for alarm offnormal processing
     */
    protected static boolean processAlarmOffnormal( AlarmSupport support, BAlarmSourceInfo info, String reason )
    {
        boolean ackRequired = false;
        try
        {
            ackRequired = support.isAckRequired( BSourceState.offnormal );
            BFacets alarmData = info.makeAlarmData( BSourceState.offnormal );

            String msgText = alarmData.gets( BAlarmRecord.MSG_TEXT, "" );
            alarmData = BFacets.make( alarmData, BAlarmRecord.MSG_TEXT, BString.make( msgText + '\n' + reason ) );

            support.newOffnormalAlarm( alarmData );
        }
        catch( Throwable ex )
        {
            log.log( Level.WARNING, "Cannot process off normal alarm: " + ex.getMessage(),
                    log.isLoggable( Level.FINE ) ? ex : null );
        }
        return ackRequired;
    }

    protected static boolean processAlarmAck( AlarmSupport support, BAlarmRecord ackRequest )
    {
        try
        {
            return support.ackAlarm( ackRequest );
        }
        catch( Throwable ex )
        {
            log.log( Level.WARNING, "Cannot process alarm ack: " + ex.getMessage(),
                    log.isLoggable( Level.FINE ) ? ex : null );
        }
        return false;
    }

    //endregion

    /**
     * Truncates the backup note when it exceeds the supported length.
     *
     * @param job  the Job for the backup process that will be annotated with log records
     * @param note the backup note
     * @return the note truncated if necessary.
     */
    protected static String truncateNote( BJob job, String note )
    {
        if( note.length() > 1024 )
        {
            String truncatedNote = note.substring( 0, 1024 );
            log.info( String.format( "Backup note was truncated to %d characters, " +
                            "the maximum supported.", 1024 ) );
            job.log().message( "cloudLink", "backup.job.note.truncated" );
            return truncatedNote;
        }
        else
        {
            return note;
        }
    }

    /**
     * Returns the current selected BPassword for the user's selection of system passphrase or password config.
     *
     * @return The BPassword from user selection.
     */
    private BPassword getSelectedEncryptionKey()
    {
        if( getEncryptionKey().getEncryptionKeyType().isSystemPassphrase() )
        {
            try( SecretChars passphrase = AccessController.doPrivileged( ( PrivilegedAction<SecretChars> )()->
                    PlatformUtil.getPlatformProvider().getSystemPassword() ) )
            {
                return BPassword.make( passphrase.get() );
            }
        }
        else
        {
            // Retrieve the password value
            return AccessController.doPrivileged( ( PrivilegedAction<BPassword> )()->
                    BPassword.make( getEncryptionKey().getPassword().getValue() ) );
        }
    }

    // shared by all backup policies: only one backup job runs at a time
    protected static final AtomicBoolean jobRunning = new AtomicBoolean();
    // the current backup job and the context it was submitted with
    protected BJob job;

    protected Context context;

    private static final Logger log = Logger.getLogger( "cloudLink.channel.backup" );

    // lexicon for job label and alarm text
    private static final Lexicon lex = Lexicon.make( "cloudLink" );

    // retry state for exponential back-off: a retry happens every retryInterval failed checks,
    // the interval doubling up to maxRetryInterval
    // these fields are initialized with initial values in started method
    private int retryFailuresCount;
    private int retryInterval = 1;
    private static final int BACKOFF_FACTOR = 2;

    private AlarmSupport alarmSupport;

    // To ensure that there is some variation when software is
    // installed/deployed to avoid auto tasks executing at the same time
    // Set the default execution time trigger to a daily schedule at 3am, 4 hour jitter and a random day of the week
    private static final BDaysOfWeekBits[] DAYS = {BDaysOfWeekBits.sunday, BDaysOfWeekBits.monday, BDaysOfWeekBits.tuesday,
            BDaysOfWeekBits.wednesday, BDaysOfWeekBits.thursday, BDaysOfWeekBits.friday, BDaysOfWeekBits.saturday};
}
