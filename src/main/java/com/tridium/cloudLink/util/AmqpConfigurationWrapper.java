package com.tridium.cloudLink.util;

import com.tridium.cloudLink.transport.AmqpLinkResolverFactory;
import com.tridium.cloudLink.transport.BAmqpConfiguration;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * IValueWrapper implementation holding a BAmqpConfiguration, with null-safe helpers
 * to resolve the AMQP sender and receiver link names from any IValueWrapper.
 */
public class AmqpConfigurationWrapper implements IValueWrapper<BAmqpConfiguration>
{
  public AmqpConfigurationWrapper(BAmqpConfiguration amqpConfiguration)
  {
    this.amqpConfiguration = amqpConfiguration;
  }

  @Override
  public void setValue(BAmqpConfiguration value)
  {
    this.amqpConfiguration = value;
  }

  @Override
  public BAmqpConfiguration getValue()
  {
    return amqpConfiguration;
  }

  @Override
  public Class<BAmqpConfiguration> getType()
  {
    return BAmqpConfiguration.class;
  }

  /**
   * Utility: null-safe casting to BAmqpConfiguration from IValueWrapper<?>
   * @param wrapper - source of the configuration (optional) to cast to BAmqpConfiguration
   * @return BAmqpConfiguration if possible; null otherwise.
   */
  public static BAmqpConfiguration getConfiguration(IValueWrapper<?> wrapper)
  {
    if (wrapper == null)
    {
      log.fine("getConfiguration() called with null IValueWrapper<?>.");
      return null;
    }
    // Compares the wrapper's declared type exactly, so a wrapper declaring a subclass type is
    // rejected even if its value would fit.
    if (wrapper.getType() != BAmqpConfiguration.class)
    {
      log.warning(()->String.format( "Invalid cast of IValueWrapper<%s> to IValueWrapper<BAmqpConfiguration>.",wrapper.getType().getName()));
      return null;
    }
    // Still returns null when the wrapper's declared type matches but it holds no value.
    return (BAmqpConfiguration) wrapper.getValue();

  }

  /**
   * @see #getSenderLink(IValueWrapper, AmqpLinkResolverFactory)
   */
  public static Optional<String> getSenderLink(IValueWrapper<?> wrapper)
  {
    return getSenderLink(wrapper, AmqpLinkResolverFactory.getInstance());
  }

  /**
   * Utility: resolve the senderLink value of an {@link IValueWrapper IValueWrapper&lt;?&gt;}.
   * @param wrapper - source of the configuration (optional) to extract the senderLink from.
   * @param factory - factory used to look up the link resolver for the configuration.
   * @return optional String if a configuration and a resolver for it are available.
   */
  public static Optional<String> getSenderLink(IValueWrapper<?> wrapper, AmqpLinkResolverFactory factory)
  {
    // Empty when there is no configuration, when no resolver exists for it, or when the resolver
    // returns a null link.
    return resolveConfiguration(wrapper).flatMap(config -> factory.getResolver(config).map(resolver -> resolver.getSenderLink()));
  }

  /**
   * @see #getReceiverLink(IValueWrapper, AmqpLinkResolverFactory)
   */
  public static Optional<String> getReceiverLink(IValueWrapper<?> wrapper)
  {
    return getReceiverLink(wrapper, AmqpLinkResolverFactory.getInstance());
  }

  /**
   * Utilities: resolve the receiverLink value of an {@link IValueWrapper IValueWrapper&lt;?&gt;}.
   * @param wrapper - source of the configuration (optional) to extract the receiverLink from.
   */
  public static Optional<String> getReceiverLink(IValueWrapper<?> wrapper, AmqpLinkResolverFactory factory)
  {
    return resolveConfiguration(wrapper).flatMap(config -> factory.getResolver(config).map(resolver -> resolver.getReceiverLink()));
  }

  ///////////////////
  // Private Methods
  ///////////////////

  private static Optional<BAmqpConfiguration> resolveConfiguration(IValueWrapper<?> wrapper)
  {
    if (wrapper == null)
    {
      AmqpConfigurationWrapper.log.fine("AmqpConfiguration wrapper is null.");
      return Optional.empty();
    }
    Object value = wrapper.getValue();
    // Unlike getConfiguration, this tests the stored value rather than getType(). A null value is
    // rejected and a subclass value is accepted.
    if (!(value instanceof BAmqpConfiguration))
    {
      AmqpConfigurationWrapper.log.warning(
          () -> String.format("Invalid type: Expected BAmqpConfiguration, found %s",
                                   value != null ? value.getClass().getName() : "null"));
      return Optional.empty();
    }
    return Optional.of((BAmqpConfiguration) value);
  }

  ///////////////////
  // Private Objects
  ///////////////////

  BAmqpConfiguration amqpConfiguration;

  /**
   * Package-visible so the static helpers share the "cloudLink.util" logger.
   */
  final static Logger log = Logger.getLogger("cloudLink.util");
}
