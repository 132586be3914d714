package com.tridium.cloudLink;

import java.util.function.Consumer;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Makes the message handlers of one platform type over one transport type. The platform
 * modules provide the concrete factories; {@link BCloudConnectionService} finds them through
 * the registry and keys them by {@link #getKey(String, String)}.
 */
@NiagaraType
public abstract class BAbstractCloudLinkHandlerFactory extends BObject
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractCloudLinkHandlerFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * @param platform platform type
   * @param transport transport type
   * @return the key of the factory for the platform and transport
   */
  public static String getKey(String platform, String transport)
  {
    return platform + ':' + transport;
  }

  public String getKey()
  {
    return getKey(getPlatformType(), getTransportType());
  }

  public abstract String getPlatformType();

  public abstract String getTransportType();

  /**
   * @param handlerClass the handler interface, such as ISendHeartbeatHandler
   * @param config the channel config of the sending channel
   * @return a new handler for one message
   */
  public abstract <T> T getMessageHandler(Class<T> handlerClass, BChannelConfig config);

  /** Reads the key of an inbound message, by which its handler is chosen. */
  public abstract IGetMessageKey<?> getMessageKeyHandler();

  /** Reads the id that correlates a response with its request. */
  public abstract IGetMessageKey<?> getMessageCorrelationIdHandler();

  /** Logs the messages the transport exchanges. */
  public abstract Consumer<IMessage> getMessageLogger();

  @Override
  public String toString() { return getKey(); }
}
