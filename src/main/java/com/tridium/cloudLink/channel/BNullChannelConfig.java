package com.tridium.cloudLink.channel;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Channel configuration with no validation and the platform type "NONE".
 */
@NiagaraType
public class BNullChannelConfig extends BMonoTransportChannelConfig {

    @Override
    @Generated
    public Type getType() {
        return TYPE;
    }

    @Generated
    public static final Type TYPE = Sys.loadType(BNullChannelConfig.class);


    @Override
    public void validateConfiguration(String prefix, StringBuilder err) {
        // do nothing!
    }
    @Override
    public String getPlatformType() {
        return "NONE";
    }

}
