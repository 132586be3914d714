package com.tridium.cloudLink.file;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.sys.BNumber;
import javax.baja.sys.BValue;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract OutputStream implementation for uploading files. Uploads
 * take place as buffers fill up. The implementation's close() method
 * will block until closed, and throw an exception if an IO error
 * occurs at any point during the upload process.
 *
 * If multipart uploads are selected, buffers will be uploaded
 * as they fill up, and on close any remaining data in the buffer.
 * If multipart is not used, one single PUT is performed.
 */

public abstract class FileUploadOutputStream
  extends OutputStream
{
  /**
   * Constructs an instance with the specified arguments
   * @param endpoint The endpoint to initialize the upload of file
   * @param contentType The file format
   * @param metadata A key-value pairs of metadata describing the file transfer service platform reference
   * @param channel The channel associated with this stream
   */
  public FileUploadOutputStream(String endpoint,
                                String contentType,
                                Map<String, Object> metadata,
                                BAbstractClientChannel channel)
  {
    // A part size of -1 turns multipart off, so the whole upload is buffered and sent as one PUT
    // on close.
    this(endpoint, -1, contentType, metadata, Collections.emptyMap(), channel);
  }

  /**
   * Constructs an instance with the specified arguments
   * @param endpoint The endpoint to initialize the upload of file
   * @param partSize The chunk size for uploading the file
   * @param contentType The file format
   * @param metadata A key-value pairs of metadata describing the file transfer service platform reference
   * @param channel The channel associated with this stream
   */
  public FileUploadOutputStream(String endpoint, int partSize,
                                String contentType,
                                Map<String, Object> metadata,
                                BAbstractClientChannel channel)
  {
    this(endpoint, partSize, contentType, metadata, Collections.emptyMap(), channel);
  }

  /**
   * Constructs an instance with the specified arguments
   * @param endpoint The endpoint to initialize the upload of file
   * @param contentType The file format
   * @param metadata A key-value pairs of metadata describing the file transfer service platform reference
   * @param serverUploadMetadata A key-value pairs of metadata describing the file to be uploaded
   * @param channel The channel associated with this stream
   */
  public FileUploadOutputStream(String endpoint,
                                String contentType,
                                Map<String, Object> metadata,
                                Map<String, String> serverUploadMetadata,
                                BAbstractClientChannel channel)
  {
    this(endpoint, -1, contentType, metadata, serverUploadMetadata, channel);
  }

  /**
   * Constructs an instance with the specified arguments
   * @param endpoint The endpoint to initialize the upload of file
   * @param partSize The chunk size for uploading the file
   * @param contentType The file format
   * @param metadata A key-value pairs of metadata describing the file transfer service platform reference
   * @param serverUploadMetadata A key-value pairs of metadata describing the file to be uploaded
   * @param channel The channel associated with this stream
   */
  public FileUploadOutputStream(String endpoint,
                                int partSize,
                                String contentType,
                                Map<String, Object> metadata,
                                Map<String, String> serverUploadMetadata,
                                BAbstractClientChannel channel)
  {
    super();

    Objects.requireNonNull(endpoint, "endpoint cannot be null");
    Objects.requireNonNull(channel, "channel cannot be null");

    // Any part size of zero or less means a single PUT. The buffer is then MAX_BLOCK_SIZE (256
    // MiB), which caps the size of a non-multipart upload.
    if (partSize <= 0)
    {
      this.useMultipart = false;
      this.blockSize = MAX_BLOCK_SIZE;
    }
    else
    {
      this.useMultipart = true;
      // Multipart part sizes are clamped to 8192..0x10000000 bytes. For example, 4096 becomes
      // 8192, and 0x20000000 becomes 0x10000000.
      if (partSize < MIN_BLOCK_SIZE)
        this.blockSize = MIN_BLOCK_SIZE;
      else if (partSize > MAX_BLOCK_SIZE)
        this.blockSize = MAX_BLOCK_SIZE;
      else
        this.blockSize = partSize;
    }

    this.channel = channel;
    this.contentType = contentType;
    // The block is allocated once at full blockSize and reused for every part.
    this.block = new byte[blockSize];

    blockIds = new ArrayList<>();
    futures = new ArrayList<>();

    int index = endpoint.indexOf('?');
    if (index > -1)
    {
      baseUrl = endpoint.substring(0, index);
      baseQueryString = endpoint.substring(index + 1);
    }
    else
    {
      baseUrl = endpoint;
      baseQueryString = "";
    }

    // These are read-only views of the caller's maps, not copies. A null map becomes an empty map.
    this.metadata = metadata != null ? Collections.unmodifiableMap(metadata) : Collections.emptyMap();
    this.serverUploadMetadata = serverUploadMetadata != null ? Collections.unmodifiableMap(serverUploadMetadata) : Collections.emptyMap();
    open = new AtomicBoolean(true);
  }

  /**
   * Writes len bytes from the specified byte array starting
   * at offset off to this file output stream. Asynchronous sending of
   * multipart uploads, if applicable, occurs here.
   */
  @Override
  public void write(@NotNull byte[] buffer, int offset, int length)
    throws IOException
  {
    Objects.requireNonNull(buffer, "write buffer cannot be null");
    // The offset + length < 0 test catches int overflow when the sum wraps past Integer.MAX_VALUE.
    if (offset < 0 || offset > buffer.length || length < 0 ||
        offset + length > buffer.length || offset + length < 0)
      throw new IndexOutOfBoundsException(String.format("invalid length and offset combination, offset: %d, length: %d", offset, length));

    // A zero-length write returns here, before the capacity check, so it never throws.
    if (length == 0) return;

    // Without multipart, a write must fit in the space left in the block. Because of this check,
    // the loop below only runs for multipart streams.
    if (!useMultipart && length > blockSize - offsetInBlock)
      throw new IllegalStateException(String.format("requested write of %s bytes exceeds buffer capacity of %s bytes", length, blockSize));

    int bufferOffset = offset;
    // End of the requested range within the buffer
    int end = offset + length;

    // This fills the rest of the block, sends it, and repeats. With blockSize 8192, offsetInBlock
    // 8000 and a 500-byte write, 192 bytes are sent in this block and the other 308 start the next
    // one. A write that exactly fills the block leaves it unsent until the next write or close.
    while ((offsetInBlock + end - bufferOffset) > block.length)
    {
      System.arraycopy(buffer, bufferOffset, block, offsetInBlock, (block.length - offsetInBlock));
      bufferOffset += block.length - offsetInBlock;
      offsetInBlock = block.length;
      // sendBlock resets offsetInBlock to 0 once the block is queued.
      sendBlock(false);
    }

    System.arraycopy(buffer, bufferOffset, block, offsetInBlock, (end - bufferOffset));
    offsetInBlock += (end - bufferOffset);
  }

  /**
   * Writes the specified byte to this file output stream.
   */
  @Override
  public void write(int b) throws IOException
  {
    // For multipart streams, a block is sent as soon as a single-byte write fills it.
    block[offsetInBlock++] = (byte)b;

    if (offsetInBlock == block.length)
      sendBlock(false);
  }

  /**
   * Closes this output stream and releases any system resources
   * associated with this stream.
   * Performing an upload may take time, and the call to close()
   * will block until an up-to-x-minute timeout has elapsed. This
   * timeout can be configured through the channel's config using
   * the "uploadTimeout" property. A
   * {@link java.util.concurrent.TimeoutException} is rethrown wrapped
   * in a RuntimeException.
   * @implNote This is a blocking operation
   */
  @Override
  public void close()
  {
    // Only the first close does any work; later calls return without waiting.
    if (!open.compareAndSet(true, false))
      return;

    // For a non-multipart stream, this is the only place a PUT is sent. A stream with nothing
    // written sends nothing.
    if (offsetInBlock > 0)
      sendBlock(true);

    try
    {
      // With no parts sent, there is nothing to wait for, and the commit is skipped even when
      // useCommit is set.
      if (!futures.isEmpty())
      {
        // The "uploadTimeout" config value is in minutes. A missing or non-numeric value means 5
        // minutes. The parts and the commit each get the full timeout, so close can block for up
        // to 10 minutes by default.
        int timeoutInMin = DEFAULT_TIMEOUT;
        BValue timeout = channel.getChannelConfig().get(TIMEOUT_PROPERTY);
        if (timeout instanceof BNumber)
        {
          timeoutInMin = ((BNumber) timeout).getInt();
        }

        log.info(() -> String.format("Channel with name \"%s\" of type \"%s\" is uploading data to %s",
                                     channel.getName(),
                                     channel.getChannelType(),
                                     baseUrl));

        // If any part failed, get throws an ExecutionException.
        CompletableFuture.allOf(futures.toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY))
                         .get(timeoutInMin, TimeUnit.MINUTES);

        // The commit runs only after every part has completed. It receives the block IDs in the
        // order the parts were sent.
        if (useCommit)
          commitIds(blockIds).get(timeoutInMin, TimeUnit.MINUTES);
      }
    }
    catch (ExecutionException | InterruptedException | TimeoutException ex)
    {
      // close() declares no checked exceptions, so failures and timeouts are rethrown unchecked.
      throw new RuntimeException(ex);
    }
  }

  //region Private Methods

  /**
   * Generates the message and sends it to the transport
   */
  private void sendBlock(boolean isFinal)
  {
    // Without multipart, full-block calls (isFinal false) do nothing; only the final call sends.
    if (useMultipart || isFinal)
    {
      // Every block sent by a multiblock stream is associated with a unique, client-generated
      // block ID. IDs are generated randomly using UUIDs in a String Base64 format.
      String blockId = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));

      // Collect block identifiers to commit once the upload is complete.
      blockIds.add(blockId);

      URL blockUrl = null;
      try
      {
        blockUrl = makeSendPartURL(baseUrl, blockId, baseQueryString);
      }
      catch (MalformedURLException ex)
      {
        log.log(Level.WARNING,
                "Unable to build URL for file upload message",
                log.isLoggable(Level.FINE) ? ex : null);
      }

      // This must run before offsetInBlock is reset, because Content-Length is taken from it.
      // Metadata headers go on each part only when there is no commit step.
      Map<String, Object> headers = makeHeaders(offsetInBlock, !useCommit);

      // The checksum covers only the first offsetInBlock bytes of the block.
      if (useChecksum)
        headers.put(getCRCHeaderKey(), computeChecksum(block, offsetInBlock));

      BChannelConfig config = channel.getChannelConfig();
      BAbstractClientAuthenticator authenticator = config.getAuthenticator(IStartFileUploadHandler.getOperationId());
      Map<String, Object> props = new HashMap<>();

      // The authenticator runs privileged, so it uses this code's permissions rather than the
      // caller's.
      PrivilegedAction<Void> action = () ->
      {
        authenticator.addMessageHandlerProperties(
          config.getTransport(IStartFileUploadHandler.getOperationId()),
          null,
          props);

        return null;
      };

      AccessController.doPrivileged(action);

      // This is null if the authenticator did not add a certificate entry.
      BCertificateAliasAndPassword certAliasAndPass = (BCertificateAliasAndPassword) props.get("certAliasAndPassword");

      HttpRequestMessage message = new HttpRequestMessage.HttpRequestMessageBuilder(
        HttpRequestMessage.HttpMethod.PUT,
        blockUrl,
        headers)
        .mimeType(contentType)
        .body(block)
        .certificateAliasAndPassword(certAliasAndPass)
        .build();

      // The reset must follow makeHeaders and computeChecksum, since both read offsetInBlock.
      offsetInBlock = 0; // Reset write position for new block

      // Create a message wrapper with the transport's retry count
      BAbstractTransport transport = config.getTransport(IStartFileUploadHandler.getOperationId());
      CompletableFuture<IMessageResponse> msgResponseCompFuture = new CompletableFuture<>();
      CompletableFuture<Void> future = new CompletableFuture<>();

      // This turns the response future into a Void future for close() to wait on. A failure to
      // close a Closeable response fails the part.
      msgResponseCompFuture.whenComplete((resp, err) ->
      {
        if (err != null)
          future.completeExceptionally(err);
        else
        {
          try
          {
            // Not all platforms return closeable
            if (resp instanceof Closeable)
              ((Closeable) resp).close();

            future.complete(null);
          }
          catch (IOException ex)
          {
            future.completeExceptionally(ex);
          }
        }
      });

      // The message keeps the transport's retry count so it can be retried.
      MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message, msgResponseCompFuture, transport.getMessageRetries());

      PrivilegedAction<Void> forwardMessageAction = () ->
      {
        config.blockingEnqueueMessage(IStartFileUploadHandler.getOperationId(), wrapper);
        return null;
      };

      // The part's future is recorded only after the enqueue returns.
      AccessController.doPrivileged(forwardMessageAction);

      futures.add(future);

      // The transport is told only after the message is in its queue.
      transport.notifyPending();
    }
  }


  /**
   * Content-Length is put after the platform headers, so it overrides any header with the same
   * key. Every metadata value must be non-null, because toString is called on it.
   */
  protected Map<String, Object> makeHeaders(int contentLength, boolean addMetadata)
  {
    Map<String, Object> headers = new HashMap<>();

    addPlatformHeaders(headers);

    // Content Details - These must be set correctly
    headers.put("Content-Length", contentLength);

    if (addMetadata)
    {
      // Add all supplied metadata headers.
      for (Map.Entry<String, Object> entry : metadata.entrySet())
      {
        headers.put(getMetadataPrefix() + entry.getKey(), encodeMetadata(entry.getValue().toString()));
      }
    }

    return headers;
  }

  //endregion Private Methods

  //region Abstract Methods

  protected abstract String getMetadataPrefix();
  protected abstract String getCRCHeaderKey();
  protected abstract void addPlatformHeaders(Map<String, Object> headers);
  /**
   * This builds the URL for one part from the baseUrl, block ID and baseQueryString split in the
   * constructor.
   */
  protected abstract URL makeSendPartURL(String url, String blockId, String queryString)
    throws MalformedURLException;
  /**
   * This checksums only the first length bytes of data; the rest of the array may hold bytes from
   * an earlier part.
   */
  protected abstract String computeChecksum(byte[] data, int length);
  /**
   * close() waits on the returned future for up to the upload timeout.
   */
  protected abstract CompletableFuture<IMessageResponse> commitIds(List<String> blockIds);
  protected abstract String encodeMetadata(String val);
  
  //endregion Abstract Methods
  
  //region Fields

  protected boolean useMultipart;
  /**
   * This is false unless a subclass sets it; when false, no checksum header is added.
   */
  protected boolean useChecksum;
  private int blockSize;
  /**
   * When false, no commit is made and metadata is sent as headers on each part.
   */
  protected boolean useCommit;
  private volatile int offsetInBlock;
  protected AtomicBoolean open;

  private final byte[] block;

  protected final Map<String, Object> metadata;
  protected final String contentType;
  protected final String baseQueryString;
  protected final String baseUrl;

  private final List<String> blockIds;
  private final List<CompletableFuture<Void>> futures;
  protected final BAbstractClientChannel channel;

  protected final Map<String, String> serverUploadMetadata;

  /**
   * The block size limits are 8192 bytes (8 KiB) and 0x10000000 = 268,435,456 bytes (256 MiB).
   */
  private static final int MIN_BLOCK_SIZE = 8192;
  private static final int MAX_BLOCK_SIZE = 0x10000000;
  /**
   * This is in minutes.
   */
  private static final int DEFAULT_TIMEOUT = 5;
  private static final String TIMEOUT_PROPERTY = "uploadTimeout";
  private static final Logger log = Logger.getLogger("cloudLink.file.upload");

  //endregion Fields

}
