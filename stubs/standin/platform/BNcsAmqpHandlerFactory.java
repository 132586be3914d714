// Stand-in for the product's NCS platform module (not available): its handler factory for platformType NCS over AMQP.
package standin.platform;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.logging.Logger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Makes the NCS handlers of the AMQP transport: the same handlers as over HTTP, which encode each
 * message for the transport its operation is bound to ({@link NcsAmqpMessages}). What arrives is
 * keyed by its "operation" application property and correlated by its correlation id, which the
 * cloud sets to the request's in its answers.
 */
public final class BNcsAmqpHandlerFactory extends BAbstractCloudLinkHandlerFactory
{
  @Override
  public String getPlatformType() { return BNcsChannelConfigFactory.NCS; }

  @Override
  public String getTransportType() { return "AMQP"; }

  @Override
  public <T> T getMessageHandler(Class<T> handlerClass, BChannelConfig config)
  {
    return new BNcsHttpHandlerFactory().getMessageHandler(handlerClass, config);
  }

  @Override
  public IGetMessageKey<AmqpMessage> getMessageKeyHandler()
  {
    return m -> m.getMetadata() == null || m.getMetadata().get(NcsAmqpMessages.OPERATION) == null ? null
      : m.getMetadata().get(NcsAmqpMessages.OPERATION).toString();
  }

  @Override
  public IGetMessageKey<AmqpMessage> getMessageCorrelationIdHandler()
  {
    return m -> m.getAmqpProperties() == null || m.getAmqpProperties().getCorrelationId() == null ? null
      : m.getAmqpProperties().getCorrelationId().toString();
  }

  /** Logs each message that arrives: its ids, application properties and body. */
  @Override
  public Consumer<IMessage> getMessageLogger()
  {
    return m -> log.fine(() -> "AMQP " + ((AmqpMessage) m).getAmqpProperties() + ' ' + m.getMetadata() + ' '
      + new String(m.getPayload(), StandardCharsets.UTF_8));
  }

  private static final Logger log = Logger.getLogger("cloudLinkPlatform.ncs");

  public static final Type TYPE = Sys.loadType(BNcsAmqpHandlerFactory.class);
  @Override public Type getType() { return TYPE; }
}
