package com.tridium.cloudLink.model;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.channel.BAbstractModelChannelConfig;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.msg.IGetModelIngestionStatusHandler;
import com.tridium.cloudLink.msg.IModelIngestStatusResult;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.ISendModelHandler;
import com.tridium.cloudLink.util.BRunnableNamedJob;
import com.tridium.util.ThrowableUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Relation;
import javax.baja.util.BFormat;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * BModelExportPolicy implements the logic to create and send a model file to the cloud.
 */

@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "executionTime",
      type = "BTimeTrigger",
      defaultValue = "new BTimeTrigger(BManualTriggerMode.make())",
      flags = Flags.HIDDEN | Flags.READONLY,
      override = true
    ),
    @NiagaraProperty(
      name = "modelStatus",
      type = "BModelIngestionStatus",
      defaultValue = "new BModelIngestionStatus()"
    ),
    @NiagaraProperty(
      name = "alarmOnFailure",
      type = "boolean",
      defaultValue = "true",
      flags = 0
    ),
    @NiagaraProperty(
      name = "alarmSourceInfo",
      type = "BAlarmSourceInfo",
      defaultValue = "initAlarmSourceInfo()",
      flags = 0
    ),
    @NiagaraProperty(
      name = "singleJob",
      type = "BBoolean",
      defaultValue = "BBoolean.TRUE",
      flags = Flags.HIDDEN | Flags.READONLY
    )
  }
)

@NiagaraActions(
  {
    @NiagaraAction(
      name = "ackAlarm",
      parameterType = "BAlarmRecord",
      defaultValue = "new BAlarmRecord()",
      returnType = "BBoolean",
      flags = Flags.HIDDEN
    ),
    @NiagaraAction(
      name = "checkModelStatus",
      flags = Flags.HIDDEN
    )
  }
)

public abstract class BModelExportPolicy
  extends BAbstractDescriptor
  implements BIAlarmSource, Iterator<Object>, BIRestrictedComponent
{
  //region Property "executionTime"

  /**
   * Slot for the {@code executionTime} property.
   */
  @Generated
  public static final Property executionTime = newProperty(Flags.HIDDEN | Flags.READONLY, new BTimeTrigger(BManualTriggerMode.make()), null);

  //endregion Property "executionTime"

  //region Property "modelStatus"

  /**
   * Slot for the {@code modelStatus} property.
   * @see #getModelStatus
   * @see #setModelStatus
   */
  @Generated
  public static final Property modelStatus = newProperty(0, new BModelIngestionStatus(), null);

  /**
   * Get the {@code modelStatus} property.
   * @see #modelStatus
   */
  @Generated
  public BModelIngestionStatus getModelStatus() { return (BModelIngestionStatus)get(modelStatus); }

  /**
   * Set the {@code modelStatus} property.
   * @see #modelStatus
   */
  @Generated
  public void setModelStatus(BModelIngestionStatus v) { set(modelStatus, v, null); }

  //endregion Property "modelStatus"

  //region Property "alarmOnFailure"

  /**
   * Slot for the {@code alarmOnFailure} property.
   * @see #getAlarmOnFailure
   * @see #setAlarmOnFailure
   */
  @Generated
  public static final Property alarmOnFailure = newProperty(0, true, null);

  /**
   * Get the {@code alarmOnFailure} property.
   * @see #alarmOnFailure
   */
  @Generated
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }

  /**
   * Set the {@code alarmOnFailure} property.
   * @see #alarmOnFailure
   */
  @Generated
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }

  //endregion Property "alarmOnFailure"

  //region Property "alarmSourceInfo"

  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see #getAlarmSourceInfo
   * @see #setAlarmSourceInfo
   */
  @Generated
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

  /**
   * Get the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  @Generated
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }

  /**
   * Set the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  @Generated
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  //endregion Property "alarmSourceInfo"

  //region Property "singleJob"

  /**
   * Slot for the {@code singleJob} property.
   * @see #getSingleJob
   * @see #setSingleJob
   */
  @Generated
  public static final Property singleJob = newProperty(Flags.HIDDEN | Flags.READONLY, ((BBoolean)( BBoolean.TRUE.as(BBoolean.class) )).getBoolean(), null);

  /**
   * Get the {@code singleJob} property.
   * @see #singleJob
   */
  @Generated
  public boolean getSingleJob() { return getBoolean(singleJob); }

  /**
   * Set the {@code singleJob} property.
   * @see #singleJob
   */
  @Generated
  public void setSingleJob(boolean v) { setBoolean(singleJob, v, null); }

  //endregion Property "singleJob"

  //region Action "ackAlarm"

  /**
   * Slot for the {@code ackAlarm} action.
   * @see #ackAlarm(BAlarmRecord parameter)
   */
  @Generated
  public static final Action ackAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);

  /**
   * Invoke the {@code ackAlarm} action.
   * @see #ackAlarm
   */
  @Generated
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

  //endregion Action "ackAlarm"

  //region Action "checkModelStatus"

  /**
   * Slot for the {@code checkModelStatus} action.
   * @see #checkModelStatus()
   */
  @Generated
  public static final Action checkModelStatus = newAction(Flags.HIDDEN, null);

  /**
   * Invoke the {@code checkModelStatus} action.
   * @see #checkModelStatus
   */
  @Generated
  public void checkModelStatus() { invoke(checkModelStatus, null, null); }

  //endregion Action "checkModelStatus"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BModelExportPolicy.class);

  //endregion Type

  protected BModelExportPolicy()
  {
  }


  // region BComponent Abstract Callback Implementation

  /**
   * Started the model export policy
   */
  @Override
  public void started() throws Exception
  {
    super.started();

    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
  }

  /**
   * Cancels a running export job when the policy gets disabled.
   */
  @Override
  public void changed(Property property, Context cx)
  {
    if (!isRunning()) { return; }

    super.changed(property, cx);

    if (property.equals(status) && getStatus().isDisabled() && jobRunning.get())
    {
      BJob job = getJob();
      if (job != null && job.isAlive())
      {
        job.log().message("cloudLink", "model.modelExportJob.canceledByDisabled");
        job.cancel();
      }
    }
  }
  // endregion BComponent Abstract Callback Implementation


  //region BIRestrictedComponent

  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BModelExportPolicyContainer;
  }

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BModelExportPolicyContainer.TYPE, false, cx);
  }
  //endregion BIRestrictedComponent

  //region BIAlarmSource

  @Override
  public final BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    BBoolean alarmAck = BBoolean.make(processAlarmAck(alarmSupport, ackRequest));

    if (alarmAck.getBoolean())
    {
      // Clear the unacked alarm bit.
      setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));
    }

    return alarmAck;
  }

  //endregion BIAlarmSource

  //region BModelPolicy Abstract Methods

  /**
   * Override initialize() when the abstracted BModelPolicy must do some initialization.
   *
   * Initialization is invoked prior to exporting (executing) the model.
   */
  protected abstract void initialize();

  /**
   * Cleanup the BModelPolicy. For example, release in-memory cache.
   *
   * Cleanup is invoked after exporting (executing) the model.
   */
  protected abstract void cleanup();

  /**
   * Override getComponentTypeIncludedInModel() to provide the predicate which determines if a station
   * component is included or excluded from the model file.
   *
   * @return a predicate to determine if a Niagara type is to be included in the model file
   */
  public abstract Predicate<BComponent> getComponentTypeIncludedInModel();

  /**
   * Override getRelationTypeIncludeInModel() to provide the predicate which determines if a
   * station relation is included or excluded from the model file.
   *
   * @return a predicate to determine if a Niagara relation is to be included in the model file
   */
  public abstract Predicate<Relation> getRelationTypeIncludeInModel();

  //endregion BModelPolicy Abstract Methods

  /**
   * Subclasses can override this method to provide their own operation ID.
   * @return The operation ID for this policy.
   */
  public String getOperationId()
  {
    return ISendModelEntitiesHandler.getOperationId();
  }

  /**
   * Make a map of name and value pairs to post into the model.
   */
  public Map<String, Object> makeModelProperties()
  {
    Map<String, Object> properties = new HashMap<>();
    properties.put("context", context);
    properties.put("policy", this);
    properties.put("stationName", Sys.getStation().getStationDisplayName(context));
    return properties;
  }

  /**
   * Override this method to construct your own {@link ISendModelHandler},
   * allowing you to customize the behavior of how your model is created.
   * @param msgFactory the cloud link handler factory for retrieving the message handler
   * @param config the channel config for retrieving the message handler and pass onto message handler if needed
   * @return the ISendModelHandler
   */
  public ISendModelHandler getMessageHandler(BAbstractCloudLinkHandlerFactory msgFactory, BChannelConfig config)
  {
    return msgFactory.getMessageHandler(ISendModelEntitiesHandler.class, config);
  }

  //region Execute Processing

  public void doExecute()
  {
    try
    {
      if (!isRunning()) { return; }

      BModelChannel channel = getChannel();
      if (channel == null)
      {
        log.info("Model export policy execution failed; model channel not found.");
        return;
      }

      job.log().message("cloudLink", "model.export.start");
      job.setJobState(BJobState.running);
      executeInProgress();

      initialize();

      channel.sendModel(this)
             .handle((result, exception) -> {
               if (exception instanceof CompletionException) exception = exception.getCause();
               if (exception != null)
               {
                 if (exception instanceof InterruptedException)
                 {
                   handleInterruptedException((InterruptedException) exception);
                 }
                 else
                 {
                   handleException(exception);
                 }
               }
               else
               {
                 handleSuccess(result);
               }

               return null;
             })
             .join();
    }
    finally
    {
      if (getSingleJob())
      {
        jobRunning.getAndSet(false);
      }

      job = null;
      context = null;

      cleanup();
    }
  }

  public void doCheckModelStatus()
  {
    log.fine("Checking Model Ingestion status");

    try
    {
      BModelChannel channel = getChannel();
      if (channel == null)
      {
        modelStatusCheckFailed = true;
        throw new IllegalStateException(String.format("Unable to locate channel: %s", "model"));
      }

      BAbstractModelChannelConfig config = (BAbstractModelChannelConfig) channel.getChannelConfig().as(BAbstractModelChannelConfig.class);
      BCloudConnectionService connSvc = channel.getConnectionService()
                                               .map(BCloudConnectionService.class::cast)
                                               .orElseThrow(() -> {
                                                 modelStatusCheckFailed = true;
                                                 return new IllegalStateException("Unable to locate Cloud Connection Service.");
                                               });
      IModelIngestStatusResult result = (IModelIngestStatusResult) config.checkModelIngestionStatus(connSvc).get(15, TimeUnit.SECONDS);
      switch (result.getState().getOrdinal())
      {
        case BModelIngestState.FAILURE:
          getModelStatus().fail();
          cancelModelCheckTicket();
          break;
        case BModelIngestState.SUCCESS:
          getModelStatus().ok();
          cancelModelCheckTicket();
          break;
        case BModelIngestState.PARTIAL_SUCCESS:
          //PARTIAL_SUCCESS is final state as well, so we should remove the ticket
          getModelStatus().partialSuccess();
          cancelModelCheckTicket();
          break;
        case BModelIngestState.PENDING:
          getModelStatus().pending(modelSendTime);
          break;
      }
      modelStatusCheckFailed = false;
    }
    catch (Exception checkFailed)
    {
      // A second consecutive failure stops the periodic check.
      if (modelStatusCheckFailed)
      {
        log.log(Level.FINE, String.format("Cannot check model ingestion status:%s", checkFailed.getMessage()), checkFailed);
        if (modelCheckTicket != null)
        {
          modelCheckTicket.cancel();
        }
        modelCheckTicket = null;
        getModelStatus().checkFail();
      }
      else
      {
        log.log(Level.FINE, String.format("Model ingestion status check failed:%s", checkFailed.getMessage()), checkFailed);
        //Set model status check flag.
        modelStatusCheckFailed = true;
      }
    }
  }

  /**
   * Submits the background job that performs the model export.
   */
  @Override
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    if (getSingleJob() && jobRunning.getAndSet(true))
    {
      String msg = "Unable to start model processing. A model job is already in progress.";

      log.warning(msg);

      executeFail(msg);

      return null;
    }

    try
    {
      context = cx;
      job = makeJob(new Invocation(this, action, arg, cx));
      job.submit(cx);
      log.fine("Model export job started");
    }
    catch (Exception ex)
    {
      String msg = "Unable to start model processing. An error occurred while submitting the job.";

      log.log(Level.WARNING,
              msg,
              log.isLoggable(Level.FINE) ? ex : null);

      if (getSingleJob())
      {
        jobRunning.getAndSet(false);
      }

      job = null;
      context = null;

      executeFail(msg);
    }

    return null;
  }

  @Override
  public void executeOk()
  {
    if (getStatus().isAlarm())
    {
      processAlarmNormal(alarmSupport);
      setStatus(BStatus.make(getStatus(), BStatus.ALARM, false));
    }

    super.executeOk();
  }

  @Override
  public final void executeFail(String reason)
  {
    if (getAlarmOnFailure() && !getStatus().isAlarm())
    {
      if (reason == null)
      {
        reason = "";
      }

      boolean ackRequired = processAlarmOffnormal(alarmSupport, getAlarmSourceInfo(), reason);

      int newStatus = getStatus().getBits();
      newStatus |= BStatus.ALARM;
      if(ackRequired) { newStatus |= BStatus.UNACKED_ALARM; }
      setStatus(BStatus.make(newStatus));
    }
    getModelStatus().notSent();
    super.executeFail(reason);
  }

  protected void handleInterruptedException(InterruptedException interExcept)
  {
    executeFail(lex.get("model.export.canceled"));
    job.canceled();
  }

  protected void handleException(Throwable except)
  {
    log.log(Level.WARNING,
            "Unable to process the model: " + except.getMessage(),
            log.isLoggable(Level.FINE) ? except : null);

    executeFail(ThrowableUtil.dumpToString(except, 1));

    job.failed(except);
  }

  protected void handleSuccess(Map<String, Object> resultMap)
  {
    executeOk();
    modelExported(resultMap);
    job.log().message("cloudLink", "model.export.finish");
    job.success();
  }

  //endregion Execute Processing

  //region Policy Container

  public final BModelExportPolicyContainer getPolicyContainer()
  {
    return (BModelExportPolicyContainer) getParent();
  }
  //endregion Policy Container

  //region Status
  /**
   * Updates the disabled and fault bits of the policy status.
   */
  public void updateStatus()
  {
    int newStatus = getStatus().getBits();

    BModelChannel channel = getChannel();

    if (!getEnabled() || (channel != null && channel.getStatus().isDisabled()))
    {
      newStatus |= BStatus.DISABLED;
    }
    else
    {
      newStatus &= ~BStatus.DISABLED;
    }

    if (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess()))
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }

    if (newStatus == getStatus().getBits())
    {
      return;
    }

    setStatus(BStatus.make(newStatus));
  }
  //endregion Status

  //region getChannel()

  /**
   * Convenience method to return the channel
   */
  protected BModelChannel getChannel()
  {
    BComplex parent = getParent();

    while (parent != null && !(parent instanceof BModelChannel))
    {
      parent = parent.getParent();
    }

    return (BModelChannel) parent;
  }
  //endregion getChannel()

  //region Assorted Accessors
  public BJob getJob()
  {
    return job;
  }

  public Context getContext()
  {
    return context;
  }

  public void setContext(Context context)
  {
    this.context = context;
  }
  //endregion Assorted Accessors

  //region Private Helper Methods
  private void modelExported(Map<String, Object> resultMap)
  {
    boolean modelUploaded = (Boolean) resultMap.getOrDefault("uploadModelFile", true);
    if (modelUploaded)
    {
      getModelStatus().modelSent();
      cancelModelCheckTicket();
      BModelChannel channel = getChannel();
      if (channel != null && channel.getChannelConfig().isOperationSupported(IGetModelIngestionStatusHandler.getOperationId()))
      {
        modelStatusCheckFailed = false;
        modelSendTime = BAbsTime.now();
        modelCheckTicket = Clock.schedulePeriodically(this, modelSendTime.add(MODEL_CHECK_DELAY), MODEL_CHECK_INTERVAL, checkModelStatus, null);
      }
      else
      {
        modelStatusCheckFailed = false;
        modelSendTime = BAbsTime.now();
        modelCheckTicket = null;
        getModelStatus().notSupported();
      }
    }
    else
    {
      getModelStatus().skipped();
    }
  }

  /**
   * Create the background job which will actually invoke the execute method
   *
   * @return Returns a new background job
   */
  protected BJob makeJob(Invocation invocation)
  {
    BRunnableNamedJob namedJob = new BRunnableNamedJob(invocation, 1);
    namedJob.setJobName(lex.get("model.modelExportJob.name"));
    return namedJob;
  }

  private void cancelModelCheckTicket()
  {
    if (modelCheckTicket != null)
    {
      modelCheckTicket.cancel();
      modelCheckTicket = null;
    }
  }

  static void processAlarmNormal(AlarmSupport support)
  {
    try
    {
      support.toNormal(null);
    }
    catch (Throwable ex)
    {
      log.log(Level.WARNING,
              "Cannot process Normal alarm: " + ex.getMessage(),
              log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  /**
   * @return whether an acknowledgement is required
   */
  public static boolean processAlarmOffnormal(AlarmSupport support, BAlarmSourceInfo info, String reason)
  {
    boolean ackRequired = false;
    try
    {
      ackRequired = support.isAckRequired(BSourceState.offnormal);
      BFacets alarmData = info.makeAlarmData(BSourceState.offnormal);

      String msgText = alarmData.gets("msgText", "");
      alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText + '\n' + reason));
      support.newOffnormalAlarm(alarmData);
    }
    catch (Throwable ex)
    {
      log.log(Level.WARNING,
              "Cannot process off normal alarm: " + ex.getMessage(),
              log.isLoggable(Level.FINE) ? ex : null);
    }
    return ackRequired;
  }

  static boolean processAlarmAck(AlarmSupport support, BAlarmRecord ackRequest)
  {
    try
    {
      return support.ackAlarm(ackRequest);
    }
    catch (Throwable ex)
    {
      log.log(Level.WARNING,
              "Cannot process alarm ack: " + ex.getMessage(),
              log.isLoggable(Level.FINE) ? ex : null);

      return false;
    }
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo sourceInfo = new BAlarmSourceInfo();
    sourceInfo.setSourceName(BFormat.make("CloudLink %parent.parent.parent.displayName% %parent.displayName%"));
    return sourceInfo;
  }
  //endregion Private Helper Methods

  //region Fields
  protected static final Logger log = Logger.getLogger("cloudLink.channel.model.exportPolicy");
  protected final AtomicBoolean jobRunning = new AtomicBoolean();

  private static final Lexicon lex = Lexicon.make("cloudLink");

  private AlarmSupport alarmSupport;

  protected BJob job;
  protected Context context;

  private Clock.Ticket modelCheckTicket;
  private BAbsTime modelSendTime = BAbsTime.DEFAULT;
  private volatile boolean modelStatusCheckFailed;
  private static final BRelTime MODEL_CHECK_DELAY = BRelTime.makeSeconds(5);
  private static final BRelTime MODEL_CHECK_INTERVAL = BRelTime.makeMinutes(1);
  //endregion Fields
}
