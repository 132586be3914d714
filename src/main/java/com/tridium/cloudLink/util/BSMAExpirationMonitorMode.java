package com.tridium.cloudLink.util;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * enum determines which alarms to raise when #BSMAExpirationMonitor is evaluated.
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range("warning"),
                @Range("expired"),
                @Range("disabled")
        },
        defaultValue = "warning"
)
public final class BSMAExpirationMonitorMode
        extends BFrozenEnum {


/*
 -----------------------------------------------------------------------
 * Lifecycle and implementation methods
 * -----------------------------------------------------------------------
 */

    @Override
    public Type getType() {
        return TYPE;
    }

    /*
     * Private constructors
     */

    private BSMAExpirationMonitorMode(int ordinal) {
        super(ordinal);
    }

   /*
    * Static factory methods
    */

    /**
     * Factory method for getting enum instances by name
     *
     * @param tag the name of the enum instance
     * @return the enum instance
     */
    public static BSMAExpirationMonitorMode make(String tag) {
        return (BSMAExpirationMonitorMode) BSMAExpirationMonitorMode.warning.getRange().get(tag);
    }

    /**
     * Factory method for getting enum instances by ordinal value
     *
     * @param ordinal the ordinal value of the enum instance
     * @return the enum instance
     */
    public static BSMAExpirationMonitorMode make(int ordinal) {
        return (BSMAExpirationMonitorMode) BSMAExpirationMonitorMode.warning.getRange().get(ordinal, false);
    }

/*
 -----------------------------------------------------------------------
 * Constants
 * -----------------------------------------------------------------------
 */
    @Generated
    public static final int WARNING = 0;

    @Generated
    public static final int EXPIRED = 1;

    @Generated
    public static final int DISABLED = 2;

    @Generated
    public static final BSMAExpirationMonitorMode warning = new BSMAExpirationMonitorMode(WARNING);

    @Generated
    public static final BSMAExpirationMonitorMode expired = new BSMAExpirationMonitorMode(EXPIRED);

    @Generated
    public static final BSMAExpirationMonitorMode disabled = new BSMAExpirationMonitorMode(DISABLED);

    @Generated
    public static final BSMAExpirationMonitorMode DEFAULT = warning;

    @Generated
    public static final Type TYPE = Sys.loadType(BSMAExpirationMonitorMode.class);
}
