/*
 * Uploads a file in three steps: a start-upload message goes out over the channel's transport and
 * its future yields the upload info, the subclass's stream then receives the request's bytes, and
 * an end-upload message carries the resulting status. upload chains these steps and completes one
 * future for the whole transfer. An error from writing the data takes precedence over an error
 * from the end-upload step. Subclasses supply the status object and the output stream, and may
 * replace the two handler classes used to build the messages.
 */
package com.tridium.cloudLink.file;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.ISensitiveMessageBuilder;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FileUploader
{
  /**
   * Defaults the handler classes to the base interfaces; subclasses can reassign the protected
   * fields to get more specific handlers from the factory.
   */
  protected FileUploader(BAbstractClientChannel channel)
  {
    this.channel = channel;
    startUploadClass = IStartFileUploadHandler.class;
    endUploadClass = IEndFileUploadHandler.class;
  }

  public CompletableFuture<Void> upload(FileUploadRequest request)
  {
    CompletableFuture<Void> uploadFuture = new CompletableFuture<>();
    // The async variant runs doUpload, which writes the whole file, on the default async pool
    // rather than on the thread that completed the start-upload future.
    initializeTransfer(request).whenCompleteAsync((resp, err) -> {
      if (err != null)
      {
        uploadFuture.completeExceptionally(err);
      }
      else
      {
        try
        {
          IFileUploadStatus status = doUpload(request, resp);
          // finalizeTransfer is called even when doUpload recorded an error, so a failed upload
          // whose end message succeeds still fails the returned future.
          finalizeTransfer(status).whenComplete((notifyResp, notifyErr) -> {
            if (status.getError() != null)
            {
              uploadFuture.completeExceptionally(status.getError());
            }
            else if (notifyErr != null)
            {
              uploadFuture.completeExceptionally(notifyErr);
            }
            else
            {
              uploadFuture.complete(null);
            }
          });
        }
        catch (RuntimeException ex)
        {
          uploadFuture.completeExceptionally(ex);
        }
      }
    });
    return uploadFuture;
  }

  /**
   * Only the transport-unavailable case completes the returned future here; otherwise it goes
   * through the handler's getFuture into the queued wrapper.
   */
  protected CompletableFuture<IFileUploadInfo> initializeTransfer(FileUploadRequest request)
  {
    CompletableFuture<IFileUploadInfo> future = new CompletableFuture<>();
    BChannelConfig config = channel.getChannelConfig();
    BAbstractTransport transport = config.getTransport(IStartFileUploadHandler.getOperationId());
    if (transport.canSend())
    {
      // These orElseThrow calls throw from this method itself instead of failing the returned
      // future.
      BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)((BCloudConnectionService)channel.getConnectionService()
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
        .getMessageHandlerFactory(channel.getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

      IStartFileUploadHandler messageHandler = msgFactory.getMessageHandler(startUploadClass, config);
      messageHandler.add(request);
      // doPrivileged makes loadSensitives run with this class's permissions instead of those of
      // the calling code.
      if (messageHandler instanceof ISensitiveMessageBuilder)
      {
        AccessController.doPrivileged((PrivilegedAction<Object>)() -> {
          ((ISensitiveMessageBuilder)messageHandler).loadSensitives();
          return null;
        });
      }

      // The wrapper pairs the message with the handler's future and the transport's retry count.
      MessageWrapper<IMessage> wrapper = new MessageWrapper<>(messageHandler.toMessage(),
        messageHandler.getFuture(future), transport.getMessageRetries());

      AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
        config.blockingEnqueueMessage(IStartFileUploadHandler.getOperationId(), wrapper);
        return null;
      });
      // Tells the transport a message is waiting, after it has been enqueued.
      transport.notifyPending();
    }
    else
    {
      log.warning("Could not initialize file upload because the transport cannot send messages");
      future.completeExceptionally(new IOException("Transport unavailable"));
    }

    return future;
  }

  protected abstract IFileUploadStatus makeFileUploadStatus(FileUploadRequest request, IFileUploadInfo uploadInfo);

  protected abstract FileUploadOutputStream createUploadStream(IFileUploadInfo uploadInfo, Map<String, Object> requestMetadata, BAbstractClientChannel channel);

  protected IFileUploadStatus doUpload(FileUploadRequest request, IFileUploadInfo uploadInfo)
  {
    IFileUploadStatus status = makeFileUploadStatus(request, uploadInfo);
    // A one-element array lets the lambda record an error, since captured locals must be
    // effectively final.
    Throwable[] error = new Throwable[1];
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        try
        {
          // try-with-resources closes the stream even when request.upload throws; flush runs only
          // on success.
          try (OutputStream outStream = createUploadStream(uploadInfo, request.getMetadata(), channel))
          {
            request.upload(outStream);
            outStream.flush();
          }
        }
        catch (Exception ex)
        {
          log.log(Level.WARNING, String.format("Exception uploading file %s", request.getFileName()),
            log.isLoggable(Level.FINE) ? ex : null);
          error[0] = ex;
          // All other exceptions are swallowed so the action returns normally.
          // InterruptedException is rethrown and comes out wrapped in PrivilegedActionException.
          if (ex instanceof InterruptedException)
          {
            throw ex;
          }
        }
        return null;
      });
    }
    catch (PrivilegedActionException ex)
    {
      log.log(Level.WARNING, String.format("PrivilegedActionException uploading file %s", request.getFileName()),
        log.isLoggable(Level.FINE) ? ex : null);
      // Keeps the exception already recorded inside the action; otherwise the wrapped cause
      // becomes the error.
      if (error[0] == null)
      {
        error[0] = ex.getCause();
      }
    }
    if (error[0] != null)
    {
      status.setError(error[0]);
    }

    return status;
  }

  /**
   * Sends the end-upload message with the status, unless the upload failed and
   * shouldFinalizeWhenUploadError returns false.
   */
  protected CompletableFuture<Void> finalizeTransfer(IFileUploadStatus status)
  {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // Some uploader implementations may still want to invoke the finalize transfer step if
    // an upload error occurred (e.g. to notify a server). Otherwise the future is failed with
    // the upload error right away.
    if (status.getError() == null || shouldFinalizeWhenUploadError(status))
    {
      BChannelConfig config = channel.getChannelConfig();
      BAbstractTransport transport = config.getTransport(IEndFileUploadHandler.getOperationId());
      if (transport.canSend())
      {
        BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)((BCloudConnectionService)channel.getConnectionService()
          .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
          .getMessageHandlerFactory(channel.getPlatformType(), transport.getTransportType())
          .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

        IEndFileUploadHandler messageHandler = msgFactory.getMessageHandler(endUploadClass, config);
        messageHandler.add(status);
        if (messageHandler instanceof ISensitiveMessageBuilder)
        {
          AccessController.doPrivileged((PrivilegedAction<Object>)() -> {
            ((ISensitiveMessageBuilder)messageHandler).loadSensitives();
            return null;
          });
        }
        // A null message is checked here but not in initializeTransfer, where toMessage is passed
        // straight into the wrapper.
        IMessage message = messageHandler.toMessage();
        if (message == null)
        {
          // The transport type may not be able to handle the end upload handler. Nothing is sent
          // in that case; the caller still evaluates the upload status.
          future.complete(null);
        }
        else
        {
          MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message,
            messageHandler.getFuture(future), transport.getMessageRetries());

          AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
            config.blockingEnqueueMessage(IEndFileUploadHandler.getOperationId(), wrapper);
            return null;
          });
          transport.notifyPending();
        }
      }
      else
      {
        log.warning("Could not send upload notification because the transport cannot send messages");
        future.completeExceptionally(new IOException("Transport unavailable"));
      }
    }
    else
    {
      // No end message is sent; upload still reports status.getError() first, so this exception
      // only matters to direct callers.
      future.completeExceptionally(status.getError());
    }
    return future;
  }

  /**
   * In the event the upload failed, an implementation may still return true from this method
   * so that finalizeTransfer() sends the end upload message. The status may be modified in this
   * case (such as marked as failed to notify the server). The resulting upload future still
   * completes exceptionally with the upload error.
   * This method defaults to false; FileUploader implementations can override it and return
   * true if they wish to perform some cleanup (such as notifying the server in the case of an error).
   */
  protected boolean shouldFinalizeWhenUploadError(IFileUploadStatus status)
  {
    // Returning true lets finalizeTransfer send the end message even after an upload error.
    return false;
  }

  /**
   * Used for its config, connection service and platform type, and passed to createUploadStream.
   */
  protected final BAbstractClientChannel channel;

  /**
   * Handler types requested from the factory; they must be set before upload is called to take
   * effect.
   */
  protected Class<? extends IStartFileUploadHandler> startUploadClass;
  protected Class<? extends IEndFileUploadHandler> endUploadClass;

  /**
   * Shared by all uploaders; stack traces are attached to warnings only when FINE is loggable.
   */
  protected static final Logger log = Logger.getLogger("cloudLink.file.upload");
}
