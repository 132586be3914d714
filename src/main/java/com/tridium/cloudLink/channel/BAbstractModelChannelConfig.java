package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.model.BModelIngestState;
import com.tridium.cloudLink.msg.IGetModelIngestionStatusHandler;
import com.tridium.cloudLink.msg.IModelIngestStatusResult;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.msg.ISendModelOpenHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.job.BJob;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Channel config that sends model open, model close and model ingestion status messages
 * over the channel's transports.
 */

@NiagaraType
public abstract class BAbstractModelChannelConfig
  extends BMultiTransportChannelConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
  /** The type object for this class */
  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractModelChannelConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  /**
   * Open a model session.
   */
  public CompletableFuture<Map<String, Object>> openModel(BJob job,
                                                          BCloudConnectionService connectionService,
                                                          Map<String, Object> modelProperties)
  {
    // placeholder for future asynchronous completion of log model open session
    final CompletableFuture<Map<String, Object>> openModelFuture = new CompletableFuture<>();

    try
    {
      checkJobStatus(job);

      // select transport for open model message
      BAbstractTransport transport = getTransport(ISendModelOpenHandler.getOperationId());

      if(transport.canSend() == false)
      {
        openModelFuture.completeExceptionally(new IllegalStateException("Model Open message was not sent because transport cannot send messages"));
      }
      else
      {
        // get the message handler factory for open model
        BAbstractCloudLinkHandlerFactory msgFactory = connectionService
          .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
          .map(BAbstractCloudLinkHandlerFactory.class::cast)
          .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
        final ISendModelOpenHandler openModelHandler = msgFactory.getMessageHandler(ISendModelOpenHandler.class, this);

        // pass session properties to open model message.
        openModelHandler.setProperties(Collections.unmodifiableMap(modelProperties));

        // create a model open message wrapper, retried up to the transport's message retry count.
        MessageWrapper<IMessage> wrapper = new MessageWrapper<>(openModelHandler.toMessage(),
                                                                openModelHandler.getFuture(openModelFuture),
                                                                transport.getMessageRetries());

        // enqueue open model message (pending) to the transport for this channel and signal the transport that a
        // pending message is ready to send.
        AccessController.doPrivileged((PrivilegedAction<Void>) () ->
        {
          enqueueMessage(ISendModelOpenHandler.getOperationId(), wrapper);
          return null;
        });
        transport.notifyPending();
      }
    }
    catch(Exception e)
    {
      openModelFuture.completeExceptionally(e);
    }

    return openModelFuture;
  }

  /**
   * Close a model session.
   *
   * @return Completion future for the model close, completed exceptionally if an exception occurred while
   *         preparing or queueing the message.
   */
  public CompletableFuture<Map<String, Object>> closeModel(BJob job,
                                                           BCloudConnectionService connectionService,
                                                           Map<String, Object> modelProperties)
  {
    // placeholder for future asynchronous completion of log model close session
    final CompletableFuture<Map<String, Object>> closeModelFuture = new CompletableFuture<>();

    try
    {
      checkJobStatus(job);

      // select transport for close model message
      BAbstractTransport transport = getTransport(ISendModelCloseHandler.getOperationId());

      if (!transport.canSend())
      {
        closeModelFuture.completeExceptionally(new IllegalStateException("Model Close message was not sent because transport cannot send messages"));
      }
      else
      {
        // get the message handler factory for close model
        BAbstractCloudLinkHandlerFactory msgFactory = connectionService
          .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
          .map(BAbstractCloudLinkHandlerFactory.class::cast)
          .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
        
        try (ISendModelCloseHandler closeModelHandler = msgFactory
               .getMessageHandler(ISendModelCloseHandler.class, this))
        {
          // pass job properties to close model message.
          closeModelHandler.setProperties(Collections.unmodifiableMap(modelProperties));

          IMessage message = closeModelHandler.toMessage();

          if (message == null)
          {
            closeModelHandler.getFuture(closeModelFuture, null);
          }
          else if (message instanceof FileUploadRequest)
          {
            Optional<FileUploader> optUploader = getChannel()
              .flatMap(c -> connectionService.getFileUploader(c));

            if (optUploader.isPresent())
            {
              FileUploader uploader = optUploader.get();
              CompletableFuture<IMessageResponse> messageFuture = closeModelHandler.getFuture(closeModelFuture);

              uploader.upload((FileUploadRequest) message).whenComplete((resp, err) ->
              {
                if (err != null)
                {
                  messageFuture.completeExceptionally(err);
                }
                else
                {
                  messageFuture.complete(null);
                }
              });
            }
            else
            {
              log.warning("Unable to get file uploader to upload csom file.");
              closeModelFuture.completeExceptionally(new Exception("unable to get file uploader"));
            }
          }
          else
          {
            // create a model close message wrapper, retried up to the transport's message retry count.
            MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message,
              closeModelHandler.getFuture(closeModelFuture),
              transport.getMessageRetries());

            // enqueue close model message (pending) to the transport for this channel and signal the transport that a
          // pending message is ready to send.
            AccessController.doPrivileged((PrivilegedAction<Void>) () ->
            {
              enqueueMessage(ISendModelCloseHandler.getOperationId(), wrapper);
              return null;
            });
            transport.notifyPending();
          }
        }
      }
    }
    catch(Exception e)
    {
      closeModelFuture.completeExceptionally(e);
    }

    return closeModelFuture;
  }

  /**
   * Check the model ingestion status.
   *
   * @param connectionService Reference to the cloud connection service.
   * @return Future completed with the model ingestion status result, or exceptionally if the status check
   *         could not be sent.
   */
  public CompletableFuture<IModelIngestStatusResult> checkModelIngestionStatus(BCloudConnectionService connectionService)
  {
    CompletableFuture<IModelIngestStatusResult> future = new CompletableFuture<>();

    try
    {
      if(!isOperationSupported(IGetModelIngestionStatusHandler.getOperationId()))
      {
        future.complete(MODEL_STATUS_CHECK_UNSUPPORTED);
      }
      else
      {
        // select transport for check model ingestion status message
        BAbstractTransport transport = getTransport(IGetModelIngestionStatusHandler.getOperationId());

        if(!transport.canSend())
        {
          future.completeExceptionally(new IllegalStateException("Cannot check model ingestion status; transport cannot send"));
        }
        else
        {
          // get the message handler factory for check model ingestion status
          BAbstractCloudLinkHandlerFactory msgFactory = connectionService
            .getMessageHandlerFactory(connectionService.getPlatformType(), transport.getTransportType())
            .map(BAbstractCloudLinkHandlerFactory.class::cast)
            .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

          final IGetModelIngestionStatusHandler handler = msgFactory.getMessageHandler(IGetModelIngestionStatusHandler.class, this);

          configureIngestionStatusHandler(handler);

          // create a model status check message wrapper, retried up to the transport's message retry count.
          MessageWrapper<IMessage> wrapper = new MessageWrapper<>(handler.toMessage(),
                                                                  handler.getFuture(future),
                                                                  transport.getMessageRetries());

          // enqueue check model ingestion status message (pending) to the transport for this channel and signal the transport that a
          // pending message is ready to send.
          AccessController.doPrivileged((PrivilegedAction<Void>) () ->
          {
            enqueueMessage(IGetModelIngestionStatusHandler.getOperationId(), wrapper);
            return null;
          });
          transport.notifyPending();
        }
      }
    }
    catch(Exception exc)
    {
      future.completeExceptionally(exc);
    }

    return future;
  }

  /**
   * This method is for each channel to configure the model status check message handler as needed.
   *
   * @param handler       the {@code IGetModelIngestionStatusHandler} instance whose channel-specific properties need
   *                      to be configured.
   */
  protected void configureIngestionStatusHandler(IGetModelIngestionStatusHandler handler)
  {

  }

  /**
   * Invoked periodically to confirm job is running and not stalled or canceled.
   *
   * @param job           the {@code BJob} which invoked this method.
   * @throws InterruptedException if job has been canceled or is not running
   */
  public static void checkJobStatus(BJob job)
    throws InterruptedException
  {
    // if job has been canceled, don't proceed
    if(job.isAlive())
    {
      job.heartbeat();
    }
    else
    {
      throw new InterruptedException(lex.getText("model.modelExportJob.statusInterrupted"));
    }
  }

  /**
   * Convenience method for computing the value for the dataType property in <code>BHistoryRecord</code>s.
   *
   * @param recordType    the {@code TypeInfo} for the <code>BHistoryRecord</code> subtype
   * @return one of numeric | boolean | enum | string | other
   */
  public String getDataType(TypeInfo recordType)
  {
    String dataType = "other";

    if(recordType.is(BTrendRecord.TYPE))
    {
      Type valueType = recordType.getInstance().as(BTrendRecord.class).getValueProperty().getType();

      if (valueType.is(BINumeric.TYPE))
      {
        dataType = "numeric";
      }
      else if (valueType.is(BIBoolean.TYPE))
      {
        dataType = "boolean";
      }
      else if (valueType.is(BIEnum.TYPE))
      {
        dataType = "enum";
      }
      else if (valueType.is(BString.TYPE))
      {
        dataType = "string";
      }
    }

    return dataType;
  }

  /**
   * Compute the value for the <i>dataType</i> property of a <code>BHistoryRecord</code>
   */
  protected String getDataType(BHistoryImport historyImport, HistorySpaceConnection conn)
  {
    BIHistory history = null;
    TypeInfo recordType = null;

    try
    {
      BHistoryId historyId = historyImport
        .getHistoryId()
        .fromShorthand(historyImport.getDevice()
                                    .getName());

      history = conn.getHistory(historyId);

      if (history == null)
      {
        log.config(() -> String.format("Cannot determine data type: HistoryImport %s with historyId %s has no corresponding history in the history database", historyImport, historyId));
        return null;
      }

      recordType = history.getRecordType()
                          .getTypeInfo();

      return getDataType(recordType);
    }
    catch(Exception e)
    {
      TypeInfo finalRecordType = recordType;
      log.log(Level.CONFIG,
        String.format("Exception determining data type for history import %s:%s; historyId=%s; recordType=%s",
                      historyImport, e, historyImport.getHistoryId(), finalRecordType),
        log.isLoggable(Level.FINE) ? e : null);
      return null;
    }
    finally
    {
      if (history != null)
      {
        history.close();
      }
    }
  }

  // get the lexicon object for this class
  protected static final Lexicon lex = Lexicon.make( "cloudLink" );

  // get the logger for this class
  protected static final Logger log = Logger.getLogger("cloudLink.channel.model");

  private static final IModelIngestStatusResult MODEL_STATUS_CHECK_UNSUPPORTED = new IModelIngestStatusResult()
  {
    /**
     * @return {@code BModelIngestState.none}; we can't determine the ingestion state when the model status op is not supported
     */
    @Override
    public BModelIngestState getState()
    {
      return BModelIngestState.none;
    }

    /**
     * @return a textual, user-identifiable representation of the condition that the model status check op is unsupported
     */
    @Override
    public String getStatus()
    {
      return lex.getText("modelStatus.notSupported");
    }
  };
}
