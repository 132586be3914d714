// Stand-in for the product's NCS platform module (not available): the AMQP form of its handlers' messages.
package standin.platform;

import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.BAmqpTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.BCompressionMode;
import com.tridium.json.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import org.apache.qpid.proton.amqp.messaging.Properties;

/**
 * An NCS message over AMQP: the JSON body (gzipped when the transport's compression says so), the
 * operation and content type in its application properties, a message id and the correlation id in
 * its properties. The cloud's answer arrives as a message with the request's correlation id.
 */
final class NcsAmqpMessages
{
  static final String OPERATION = "operation";
  static final String CONTENT_TYPE = "MessageContentType";

  static IMessage toMessage(BAmqpTransport transport, String operationId, String correlationId, JSONObject body)
  {
    byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
    boolean gzip = transport.getCompression().getOrdinal() == BCompressionMode.GZIP;
    Map<String, Object> metadata = new HashMap<>();
    metadata.put(OPERATION, operationId);
    metadata.put(CONTENT_TYPE, gzip ? "application/json+gzip" : "application/json");
    AmqpMessage message = new AmqpMessage(gzip ? transport.compressData(json, correlationId) : json, metadata);
    Properties properties = new Properties();
    properties.setMessageId(UUID.randomUUID().toString());
    properties.setCorrelationId(correlationId);
    properties.setSubject(operationId);
    message.getMessage().setProperties(properties);
    return message;
  }

  /**
   * Completes the channel's future with the decoded answer that arrives with the correlation id,
   * or exceptionally when the message could not be sent.
   */
  static <T> void answer(BAmqpTransport transport, String correlationId, CompletableFuture<IMessageResponse> sent,
    CompletableFuture<T> channelFuture, Function<JSONObject, T> decode)
  {
    transport.setMessageResponseCallback(correlationId, m ->
    {
      try
      {
        channelFuture.complete(decode.apply(new JSONObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
      }
      catch (RuntimeException e)
      {
        channelFuture.completeExceptionally(e);
      }
    });
    sent.whenComplete((response, error) ->
    {
      if (error != null) channelFuture.completeExceptionally(error);
    });
  }

  private NcsAmqpMessages() { }
}
