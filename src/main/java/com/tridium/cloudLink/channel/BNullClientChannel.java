package com.tridium.cloudLink.channel;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
        name = "channelType",
        type = "BString",
        defaultValue = "BString.make(CloudLinkConstants.CLOUD_LINK_CHANNEL_NULL)",
        flags = 1,
        override = true
)
public class BNullClientChannel extends BAbstractClientChannel {

    @Generated
    public static final Property channelType = newProperty(1, BString.make("Null"), null);

    @Override
    @Generated
    public Type getType() {
        return TYPE;
    }

    @Generated
    public static final Type TYPE = Sys.loadType(BNullClientChannel.class);

    public Type[] getServiceTypes() {
        return new Type[] {TYPE};
    }

}
