package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Channel configuration that uses a single transport configuration for every operation.
 */
@NiagaraType
@NiagaraProperty(
        name = "transportInformation",
        type = "BTransportConfig",
        defaultValue = "new BTransportConfig()",
        flags = 1
)
public abstract class BMonoTransportChannelConfig extends BChannelConfig {

    @Generated
    public static final Property transportInformation = newProperty(1, new BTransportConfig(), null);

    @Generated
    public BTransportConfig getTransportInformation() {
        return (BTransportConfig) get(transportInformation);
    }

    @Generated
    public void setTransportInformation(BTransportConfig v) {
        set(transportInformation, v, null);
    }

    @Override
    @Generated
    public Type getType() {
        return TYPE;
    }

    @Generated
    public static final Type TYPE = Sys.loadType(BMonoTransportChannelConfig.class);


    @Override
    public BAbstractTransport getTransport(String operation) {
        return getTransportInformation().getTransport();
    }

    @Override
    public BAbstractClientAuthenticator getAuthenticator(String operation) {
        return getTransportInformation().getAuthenticator();
    }

    @Override
    public int getMaxMessageSize(String operation) {
        return getTransportInformation().getMaxMessageSize();
    }

    @Override
    public void enqueueMessage(String operation,  MessageWrapper<IMessage> wrapper) {
        getTransportInformation().getChannelQueue().enqueueMessage(wrapper);
    }

    @Override
    public void blockingEnqueueMessage(String operation, MessageWrapper<IMessage> wrapper) {
        getTransportInformation().getChannelQueue().blockingEnqueueMessage(wrapper);
    }

    @Override
    public boolean isOperationSupported(String operation) {
        return true;
    }

    @Override
    public boolean isQueueFull(String operation) {
        return getTransportInformation().getChannelQueue().isFull();
    }

    @Override
    public boolean isQueueEmpty(String operation) {
        return getTransportInformation().getChannelQueue().isEmpty();
    }

    @Override
    public void validateConfiguration(String prefix, StringBuilder err) {
        BTransportConfig transportConfig = getTransportInformation();
        transportConfig.validateConfiguration(prefix, err);
    }
}
