// Stand-in for the product's NCS platform module (not available): the JSON encoding and decoding its HTTP handlers share.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.transport.BAmqpTransport;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BNumber;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

/**
 * One message of an operation: the data added to it is sent as a JSON POST to the authenticator's
 * endPoint + "/" + operationId, with the headers the authenticator adds and "final" saying whether it
 * is the last message of its request, or as an AMQP message when the operation is bound to an AMQP
 * transport; the cloud's JSON answer is decoded into the result that completes the channel's future.
 */
abstract class NcsMessageHandler<T> implements ICloudLinkMessageHandler<T>
{
  static final String OPERATION_HEADER = "X-Operation";
  static final String CORRELATION_HEADER = "X-Correlation-Id";

  NcsMessageHandler(BChannelConfig config, String operationId)
  {
    this.config = config;
    this.operationId = operationId;
  }

  /** The JSON of the data added so far. */
  protected abstract Object data();

  /** The result that the cloud's answer stands for. */
  protected abstract T decode(JSONObject answer);

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    BAbstractClientAuthenticator authenticator = config.getAuthenticator(operationId);
    Map<String, Object> headers = new HashMap<>();
    headers.put(OPERATION_HEADER, operationId);
    headers.put(CORRELATION_HEADER, correlationId);
    authenticator.addMessageHandlerProperties(config.getTransport(operationId), operationId, headers);
    JSONObject body = new JSONObject()
      .put("operation", operationId)
      .put("station", Sys.getStation() == null ? "" : Sys.getStation().getStationName())
      .put("systemId", authenticator.getSystemId())
      .put("timestamp", BAbsTime.now().encodeToString())
      .put("final", isFinal)
      .put("data", data());
    if (config.getTransport(operationId) instanceof BAmqpTransport)
      return NcsAmqpMessages.toMessage((BAmqpTransport) config.getTransport(operationId), operationId, correlationId, body);
    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, url(authenticator, operationId), headers)
      .mimeType("application/json")
      .body(body.toString())
      .build();
  }

  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<T> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    if (channelFuture == null) return future;
    if (config.getTransport(operationId) instanceof BAmqpTransport)
    {
      NcsAmqpMessages.answer((BAmqpTransport) config.getTransport(operationId), correlationId, future, channelFuture, this::decode);
      return future;
    }
    future.whenComplete((response, error) ->
    {
      if (error != null)
      {
        channelFuture.completeExceptionally(error);
        return;
      }
      try
      {
        channelFuture.complete(decode(answer(response)));
      }
      catch (RuntimeException e)
      {
        channelFuture.completeExceptionally(e);
      }
    });
    return future;
  }

  /** The JSON object the cloud answered (an empty one for an empty answer). */
  static JSONObject answer(IMessageResponse response)
  {
    String text = new String(response.getPayload(), StandardCharsets.UTF_8).trim();
    return text.isEmpty() ? new JSONObject() : new JSONObject(text);
  }

  /**
   * The operation's URL under the authenticator's endPoint: its own property, or its token
   * provider's for an authenticator that has none.
   */
  static URL url(BComplex authenticator, String operationId)
  {
    BValue endPoint = authenticator.get("endPoint");
    if (endPoint == null && authenticator.get("tokenProvider") instanceof BComplex) endPoint = ((BComplex) authenticator.get("tokenProvider")).get("endPoint");
    String base = endPoint instanceof BString ? ((BString) endPoint).getString().trim() : "";
    if (base.isEmpty()) throw new IllegalStateException("No endPoint on authenticator " + authenticator);
    try
    {
      return new URL((base.endsWith("/") ? base : base + '/') + operationId);
    }
    catch (MalformedURLException e)
    {
      throw new IllegalStateException("Bad endPoint " + base, e);
    }
  }

  /** The JSON form of a value given to a handler. */
  static Object json(Object v)
  {
    if (v == null) return JSONObject.NULL;
    if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof JSONObject || v instanceof JSONArray) return v;
    if (v instanceof Map)
    {
      JSONObject o = new JSONObject();
      ((Map<?, ?>) v).forEach((k, x) -> o.put(String.valueOf(k), json(x)));
      return o;
    }
    if (v instanceof Iterable)
    {
      JSONArray a = new JSONArray();
      for (Object x : (Iterable<?>) v) a.put(json(x));
      return a;
    }
    if (v instanceof BBoolean) return ((BBoolean) v).getBoolean();
    if (v instanceof BNumber) return ((BNumber) v).getDouble();
    if (v instanceof BSimple)
    {
      try { return ((BSimple) v).encodeToString(); }
      catch (java.io.IOException e) { throw new IllegalArgumentException("Cannot encode " + v, e); }
    }
    return v.toString();
  }

  protected final BChannelConfig config;
  protected final String operationId;
  private final String correlationId = UUID.randomUUID().toString();
}
