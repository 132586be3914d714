package com.tridium.cloudLink.backup;

import com.tridium.cloudLink.channel.BBackupChannel;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Container that will handle configuration of the BCloudBackupPolicy instances
 */
@NiagaraType
@NiagaraProperty( name = "defaultBackupPolicy", type = "BCloudBackupPolicy", defaultValue = "new BCloudBackupPolicy()", flags = 256 )
@NiagaraProperty( name = "retryTrigger", type = "BTimeTrigger",
                  defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15)))" )
@NiagaraAction( name = "retryFailedBackups" )
public class BCloudBackupPolicyContainer extends BComponent
{
    /*- <editor-fold defaultstate="collapsed" desc=" BEGIN PROPERTIES ">  -*/

    //region Properties

    /**
     * Slot for defaultBackupPolicy
     */
    @Generated
    public static final Property defaultBackupPolicy = newProperty( 256, new BCloudBackupPolicy(), null );

    /**
     * Get the {@code defaultBackupPolicy} property.
     * @see #defaultBackupPolicy
     */
    @Generated
    public BCloudBackupPolicy getDefaultBackupPolicy() { return (BCloudBackupPolicy)get( defaultBackupPolicy ); }

    /**
     * Set the {@code defaultBackupPolicy} property.
     * @see #defaultBackupPolicy
     */
    @Generated
    public void setDefaultBackupPolicy( BCloudBackupPolicy v ) { set( defaultBackupPolicy, v, null ); }

    /**
     * Slot for retryTrigger
     */
    @Generated
    public static final Property retryTrigger = newProperty( 0, new BTimeTrigger( BIntervalTriggerMode.make( BRelTime.makeMinutes( 15 ) ) ), null );

    /**
     * Get the {@code retryTrigger} property.
     * @see #retryTrigger
     */
    @Generated
    public BTimeTrigger getRetryTrigger() { return (BTimeTrigger)get( retryTrigger ); }

    /**
     * Set the {@code retryTrigger} property.
     * @see #retryTrigger
     */
    @Generated
    public void setRetryTrigger( BTimeTrigger v ) { set( retryTrigger, v, null ); }

    /**
     * Slot for the {@code retryFailedBackups} action.
     * @see #retryFailedBackups()
     */
    @Generated
    public static final Action retryFailedBackups = newAction( 0, null );

    /**
     * Invoke the {@code retryFailedBackups} action.
     * @see #retryFailedBackups
     */
    @Generated
    public void retryFailedBackups() { invoke( retryFailedBackups, null, null ); }

    //endregion

/*- end <editor-fold> -*/

/*- <editor-fold defaultstate="collapsed" desc=" BEGIN TYPE ">  -*/

    //region Type
    @Override
    @Generated
    public Type getType() { return TYPE; }

    @Generated
    public static final Type TYPE = Sys.loadType( BCloudBackupPolicyContainer.class );
    //endregion

/*- end <editor-fold> -*/

    @Override
    public boolean isParentLegal( BComponent parent )
    {
        return parent instanceof BBackupChannel;
    }

    @Override
    public boolean isChildLegal( BComponent child )
    {
        return child instanceof BCloudBackupPolicy;
    }

    @Override
    public void started()
            throws Exception
    {
        super.started();
        BTimeTrigger t = getRetryTrigger();
        linkTo( "retryLink", t, BTimeTrigger.fireTrigger, retryFailedBackups );
    }

    @Override
    public void stopped()
            throws Exception
    {
        super.stopped();
        Property retryLink = getProperty( "retryLink" );
        if( retryLink != null )
        {
            remove( retryLink );
        }
    }

    public void doRetryFailedBackups()
    {
        if( !isRunning() )
        {
            return; // Return if component is not running.
        }
        BCloudBackupPolicy[] configs = (BCloudBackupPolicy[])getChildren( BCloudBackupPolicy.class );
        for( BCloudBackupPolicy config : configs )
        {
            // does not include disabled or unoperational configs
            if( !config.isUnoperational() && config.isFault() && config.retryReady() )
            {
                config.execute();
            }
        }
    }

}
