package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BNullClientAuthenticator;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BNullTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.util.CompUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Channel configuration that maps each operation to its own transport configuration,
 * keyed by the name of the transport configuration property.
 */
@NiagaraType
public abstract class BMultiTransportChannelConfig extends BChannelConfig {

    @Override
    @Generated
    public Type getType() {
        return TYPE;
    }

    @Generated
    public static final Type TYPE = Sys.loadType(BMultiTransportChannelConfig.class);


    @Override
    public final Object fw(int id, Object a, Object b, Object c, Object d) {
        switch (id) {
            case 2:
            case 3:
            case 4:
                fwChanged((Property) a);
                break;
            case 11:
                fwStarted();
                break;
            default:
                break;
        }

        return super.fw(id, a, b, c, d);
    }

    protected void fwStarted() {
        registerOps();
    }

    protected void fwChanged(Property p) {
        if (!isRunning()) return;

        if (p.getType().is(BTransportConfig.TYPE)) {
            registerOps();
        }
    }

    /**
     * Determine if an operation is supported. If there is any configured transport (regardless of whether
     * or not it is enabled) for an operation, it is deemed to be supported.
     *
     * @param operation operation identifier
     * @return {@code true} if any configured transport supports this operation
     */
    @Override
    public boolean isOperationSupported(String operation) {
        return (operationMap.containsKey(operation));
    }

    @Override
    public BAbstractTransport getTransport(String operation) {
        BTransportConfig transportConfig = operationMap.get(operation);
        if (transportConfig == null) {
            log.config(() -> "No transport configuration found for " + operation);
            return new BNullTransport();
        }
        return transportConfig.getTransport();
    }

    @Override
    public BAbstractClientAuthenticator getAuthenticator(String operation) {
        BTransportConfig transportConfig = operationMap.get(operation);
        if (transportConfig == null) {
            log.config(() -> "No transport configuration found for " + operation);
            return new BNullClientAuthenticator();
        }
        return transportConfig.getAuthenticator();
    }

    @Override
    public int getMaxMessageSize(String operation) {
        BTransportConfig transportConfig = operationMap.get(operation);
        if (transportConfig == null) {
            log.config(() -> "No transport configuration found for " + operation);
            return -1;
        }
        return transportConfig.getMaxMessageSize();
    }

    @Override
    public void enqueueMessage(String operation,  MessageWrapper<IMessage> wrapper) {
        BTransportConfig transportConfig = operationMap.get(operation);
        if (transportConfig == null) {
            log.config(() -> "No transport configuration found for " + operation);
            return;
        }
        transportConfig.getChannelQueue().enqueueMessage(wrapper);
    }

    @Override
    public void blockingEnqueueMessage(String operation, MessageWrapper<IMessage> wrapper) {
        BTransportConfig transportConfig = operationMap.get(operation);
        if (transportConfig == null) {
            log.config(() -> "No transport configuration found for " + operation);
            return;
        }
        transportConfig.getChannelQueue().blockingEnqueueMessage(wrapper);
    }

    @Override
    public boolean isQueueFull(String operation) {
        BTransportConfig transportConfig = operationMap.get(operation);
        if (transportConfig == null) {
            log.config(() -> "No transport configuration found for " + operation);
            return true;
        }
        return transportConfig.getChannelQueue().isFull();
    }

    @Override
    public boolean isQueueEmpty(String operation) {
        BTransportConfig transportConfig = operationMap.get(operation);
        if (transportConfig == null) {
            log.config(() -> "No transport configuration found for " + operation);
            return true;
        }
        return transportConfig.getChannelQueue().isEmpty();
    }

    @Override
    public void validateConfiguration(String prefix, StringBuilder err) {
        BTransportConfig[] transportConfigs = (BTransportConfig[]) CompUtil.getDescendants(this, BTransportConfig.class);
        for (BTransportConfig transportConfig : transportConfigs) {
            transportConfig.validateConfiguration(prefix, err);
        }
    }

    /**
     * For a given transport configuration, get the corresponding transport.
     *
     * @param transportConfig transport configuration
     * @return transport
     */
    protected BAbstractTransport getTransport(BTransportConfig transportConfig) {
        return transportConfig.getTransport();
    }

    /**
     * For a given transport configuration, get the corresponding authenticator.
     *
     * @param transportConfig transport configuration
     * @return authenticator
     */
    protected BAbstractClientAuthenticator getAuthenticator(BTransportConfig transportConfig) {
        return transportConfig.getAuthenticator();
    }

    /**
     * Register the (start-up) and updated (runtime) operations.
     */
    protected void registerOps() {
        operationMap.clear();

        for (Property prop : getProperties()) {
            if (BTransportConfig.class.isAssignableFrom(prop.getType().getTypeClass())) {
                operationMap.put(prop.getName(), get(prop).as(BTransportConfig.class));
            }
        }
    }

    // Supported operations, keyed by the name of their transport configuration property.
    protected Map<String, BTransportConfig> operationMap = new HashMap<>();

    protected static final Logger log = Logger.getLogger("cloudLink.channel.base");

}
