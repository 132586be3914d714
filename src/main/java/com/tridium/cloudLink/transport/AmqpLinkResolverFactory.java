package com.tridium.cloudLink.transport;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory class for helping to instantiate the correct IAmqpLinkResolver
 */
public class AmqpLinkResolverFactory
{

    public Optional<IAmqpLinkResolver> getResolver(BAmqpConfiguration config)
    {
        // Keys are stored in lower case, so the provider type is matched without regard to case.
        // An unregistered provider gives an empty Optional.
        IAmqpLinkResolver resolver = resolvers.get(config.getProviderType().toLowerCase());
        return Optional.ofNullable(resolver);
    }

    public void registerResolver(String providerType, IAmqpLinkResolver resolver)
    {
        // ConcurrentHashMap rejects null keys and values, so a null resolver throws here. A second
        // registration for the same type replaces the first.
        resolvers.put(providerType.toLowerCase(), resolver);
    }

    /**
     * @return The default instance of this class.
     */
    public static AmqpLinkResolverFactory getInstance()
    {
        return instance;
    }

    /**
     * Set the default instance of this class.
     */
    public static void setInstance(AmqpLinkResolverFactory newInstance)
    {
        instance = newInstance;
    }
    /**
     * Shared default. setInstance swaps it for every later getInstance caller.
     */
    private static AmqpLinkResolverFactory instance = new AmqpLinkResolverFactory();

    private final Map<String, IAmqpLinkResolver> resolvers = new ConcurrentHashMap<>();
}
