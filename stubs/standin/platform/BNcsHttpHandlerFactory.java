// Stand-in for the product's NCS platform module (not available): its handler factory for platformType NCS over HTTP.
package standin.platform;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.ISendAlarmHandler;
import com.tridium.cloudLink.msg.ISendBatchAlarmHandler;
import com.tridium.cloudLink.msg.IRegisterCommandsHandler;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.msg.ISendHealthStatusHandler;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.msg.ISendScheduleHandler;
import com.tridium.cloudLink.msg.ISendSystemInfoHandler;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Makes the NCS handlers of the HTTP transport: JSON POSTs to the authenticator's endPoint, one
 * path per operation. Messages are keyed by their X-Operation header and correlated by their
 * X-Correlation-Id header, which the cloud echoes in its answers.
 */
public final class BNcsHttpHandlerFactory extends BAbstractCloudLinkHandlerFactory
{
  @Override
  public String getPlatformType() { return BNcsChannelConfigFactory.NCS; }

  @Override
  public String getTransportType() { return "HTTP"; }

  @Override
  public <T> T getMessageHandler(Class<T> handlerClass, BChannelConfig config)
  {
    String operationId;
    if (handlerClass == ISendHeartbeatHandler.class) operationId = ISendHeartbeatHandler.getOperationId();
    else if (handlerClass == ISendHealthStatusHandler.class) operationId = ISendHealthStatusHandler.getOperationId();
    else if (handlerClass == ISendSystemInfoHandler.class) operationId = ISendSystemInfoHandler.getOperationId();
    else if (handlerClass == ISendEventHandler.class) return handlerClass.cast(new NcsEventHandler(config));
    else if (handlerClass == ISendPointValuesHandler.class) return handlerClass.cast(new NcsPointsHandler(config));
    else if (handlerClass == ISendScheduleHandler.class) return handlerClass.cast(new NcsScheduleHandler(config));
    else if (handlerClass == IRegisterCommandsHandler.class) return handlerClass.cast(new NcsCommandHandlers.Registration(config));
    else if (NcsHistoryHandlers.handles(handlerClass)) return handlerClass.cast(NcsHistoryHandlers.make(handlerClass, config));
    else if (NcsModelHandlers.handles(handlerClass)) return handlerClass.cast(NcsModelHandlers.make(handlerClass, config));
    else if (handlerClass == ISendAlarmHandler.class) return handlerClass.cast(new NcsAlarmHandlers.Single(config));
    else if (handlerClass == ISendBatchAlarmHandler.class) return handlerClass.cast(new NcsAlarmHandlers.Batch(config));
    else throw new UnsupportedOperationException("No " + getKey() + " handler for " + handlerClass.getName());
    return handlerClass.cast(new NcsHeartbeatHandler(config, operationId));
  }

  @Override
  public IGetMessageKey<IMessage> getMessageKeyHandler() { return m -> header(m, NcsMessageHandler.OPERATION_HEADER); }

  @Override
  public IGetMessageKey<IMessage> getMessageCorrelationIdHandler() { return m -> header(m, NcsMessageHandler.CORRELATION_HEADER); }

  /** Logs requests in full (the authorization masked) and answers by status and headers, leaving their bodies unread. */
  @Override
  public Consumer<IMessage> getMessageLogger()
  {
    return m -> log.fine(() -> m instanceof HttpResponseMessage
      ? "HTTP " + ((HttpResponseMessage) m).getStatusCode() + ' ' + m.getMetadata()
      : m.toString());
  }

  /** The message's header of that name, in any case, or null. */
  private static String header(IMessage m, String name)
  {
    for (Map.Entry<String, Object> e : m.getMetadata().entrySet())
      if (e.getKey().equalsIgnoreCase(name)) return String.valueOf(e.getValue());
    return null;
  }

  private static final Logger log = Logger.getLogger("cloudLinkPlatform.ncs");

  public static final Type TYPE = Sys.loadType(BNcsHttpHandlerFactory.class);
  @Override public Type getType() { return TYPE; }
}
