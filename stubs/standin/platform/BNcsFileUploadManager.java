// Stand-in for the product's NCS platform module (not available): its file-upload manager for platformType NCS.
package standin.platform;

import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.BAbstractFileUploadManager;
import com.tridium.cloudLink.file.FileUploadOutputStream;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploadStatus;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.file.IFileUploadStatus;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.json.JSONArray;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.zip.CRC32;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Uploads the files of a channel to the NCS cloud: the url the cloud gives for an upload takes the
 * file in parts, each a PUT to url?blockId=id, and then the list of the parts' ids in their order,
 * a PUT to url?comp=blocklist.
 */
public class BNcsFileUploadManager extends BAbstractFileUploadManager
{
  @Override
  public String getPlatformType() { return BNcsChannelConfigFactory.NCS; }

  @Override
  public Optional<FileUploader> getFileUploader(BAbstractClientChannel channel)
  {
    return Optional.of(new FileUploader(channel)
    {
      @Override
      protected IFileUploadStatus makeFileUploadStatus(FileUploadRequest request, IFileUploadInfo uploadInfo)
      {
        return new FileUploadStatus(request, uploadInfo);
      }

      @Override
      protected FileUploadOutputStream createUploadStream(IFileUploadInfo uploadInfo, Map<String, Object> requestMetadata, BAbstractClientChannel channel)
      {
        return new UploadStream(uploadInfo.getUrl(), requestMetadata, channel);
      }
    });
  }

  /** The parts of a file, sent through the channel's transport for startFileUpload. */
  static final class UploadStream extends FileUploadOutputStream
  {
    UploadStream(String url, Map<String, Object> metadata, BAbstractClientChannel channel)
    {
      super(url, PART_SIZE, "application/octet-stream", metadata, channel);
      useCommit = true;
    }

    @Override protected String getMetadataPrefix() { return "X-Meta-"; }
    @Override protected String getCRCHeaderKey() { return "X-Content-CRC32"; }
    @Override protected void addPlatformHeaders(Map<String, Object> headers) { headers.put(NcsMessageHandler.OPERATION_HEADER, "uploadPart"); }

    @Override
    protected URL makeSendPartURL(String url, String blockId, String queryString) throws MalformedURLException
    {
      return new URL(url + "?blockId=" + encodeMetadata(blockId) + (queryString.isEmpty() ? "" : '&' + queryString));
    }

    @Override
    protected String computeChecksum(byte[] data, int length)
    {
      CRC32 crc = new CRC32();
      crc.update(data, 0, length);
      return Long.toHexString(crc.getValue());
    }

    /** Sends the ids of the parts, in their order, for the cloud to join them. */
    @Override
    protected CompletableFuture<IMessageResponse> commitIds(List<String> blockIds)
    {
      CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
      try
      {
        Map<String, Object> headers = new HashMap<>();
        addPlatformHeaders(headers);
        String op = IStartFileUploadHandler.getOperationId();
        JSONArray ids = new JSONArray();
        blockIds.forEach(ids::put);
        BChannelConfig config = channel.getChannelConfig();
        IMessage message = new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.PUT,
          new URL(baseUrl + "?comp=blocklist" + (baseQueryString.isEmpty() ? "" : '&' + baseQueryString)), headers)
          .mimeType("application/json").body(ids.toString()).build();
        config.blockingEnqueueMessage(op, new MessageWrapper<>(message, future, config.getTransport(op).getMessageRetries()));
        config.getTransport(op).notifyPending();
      }
      catch (MalformedURLException e)
      {
        future.completeExceptionally(e);
      }
      return future;
    }

    @Override
    protected String encodeMetadata(String val) { return URLEncoder.encode(val, StandardCharsets.UTF_8); }

    private static final int PART_SIZE = 64 * 1024;
  }

  public static final Type TYPE = Sys.loadType(BNcsFileUploadManager.class);
  @Override public Type getType() { return TYPE; }
}
