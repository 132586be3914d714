package com.tridium.cloudLink.history;

import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.util.BCloudPolicyContainer;

import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

/**
 * The CloudHistoryExportConfigContainer manages a collection
 * of policies associated with execution of export history actions.
 */

@NiagaraType

@NiagaraProperties(
    {
        @NiagaraProperty(
            name  = "maxConcurrentExportExecutions",
            type  = "int",
            defaultValue = "10",
            flags = 7,
            facets = @Facet(name = "BFacets.MIN", value = "MIN_THREAD_POOL_SIZE")
        ),
        @NiagaraProperty(
            name  = "maxConcurrentExecutions",
            type  = "int",
            defaultValue = "4",
            facets = @Facet(name = "BFacets.MIN", value = "MIN_THREAD_POOL_SIZE"),
            override = true
        ),
        @NiagaraProperty(
            name = "retryTrigger",
            type = "BTimeTrigger",
            defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15)))"
        ),
        @NiagaraProperty(
            name = "autoExport",
            type = "BCloudHistoryAutoExportConfig",
            defaultValue = "new BCloudHistoryAutoExportConfig()"
        )
    }
)

@NiagaraActions
(
    {
        @NiagaraAction( name = "executeAll" ),
        @NiagaraAction( name = "retryFailedExports" )
    }
)
public final class BCloudHistoryExportConfigContainer
  extends BCloudPolicyContainer
{
  private static final int MIN_THREAD_POOL_SIZE = 2;

  /*+ ------------------------------------------------------------
      BEGIN JAVA DEFINITION
      ------------------------------------------------------------ */

  /**
   * Slot for the {@code maxConcurrentExportExecutions} property.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#getMaxConcurrentExportExecutions
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#setMaxConcurrentExportExecutions
   */
  @Generated
  public static final Property maxConcurrentExportExecutions = newProperty( 7, 10, BFacets.make( BFacets.MIN, BInteger.make(MIN_THREAD_POOL_SIZE) ) );
  @Generated
  public int getMaxConcurrentExportExecutions() { return getInt(maxConcurrentExportExecutions); }
  @Generated
  public void setMaxConcurrentExportExecutions(int v) { setInt(maxConcurrentExportExecutions, v, null); }

  /**
   * Slot for the {@code maxConcurrentExecutions} property.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#getMaxConcurrentExecutions
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#setMaxConcurrentExecutions
   */
  @Generated
  public static final Property maxConcurrentExecutions = newProperty( 0, 4, BFacets.make( BFacets.MIN, BInteger.make(MIN_THREAD_POOL_SIZE) ) );

  /**
   * Slot for the {@code retryTrigger} trigger.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#getRetryTrigger()
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#setRetryTrigger(BTimeTrigger)
   */
  @Generated
  public static final Property retryTrigger = newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15))), null);
  @Generated
  public BTimeTrigger getRetryTrigger() { return (BTimeTrigger)get(retryTrigger); }
  @Generated
  public void setRetryTrigger(BTimeTrigger v) { set(retryTrigger, v, null); }

  /**
   * Slot for the {@code autoExport} property.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#getAutoExport
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#setAutoExport
   */
  @Generated
  public static final Property autoExport = newProperty(0, new BCloudHistoryAutoExportConfig(), null);
  @Generated
  public BCloudHistoryAutoExportConfig getAutoExport() { return (BCloudHistoryAutoExportConfig)get(autoExport); }
  @Generated
  public void setAutoExport(BCloudHistoryAutoExportConfig v) { set(autoExport, v, null); }


  /**
   * Slot for the {@code executeAll} action.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#executeAll()
   */
  @Generated
  public static final Action executeAll = newAction(0, null);
  @Generated
  public void executeAll() { invoke(executeAll, null, null); }

  /**
   * Slot for the {@code retryFailedExports} action.
   * @see com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer#retryFailedExports()
   */
  @Generated
  public static final Action retryFailedExports = newAction(0, null);
  @Generated
  public void retryFailedExports() { invoke(retryFailedExports, null, null); }

  //region Type
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudHistoryExportConfigContainer.class);
  //endregion Type

  //region BCloudPolicyContainer overrides
  @Override
  protected Type getChannelType() { return BHistoriesChannel.TYPE; }

  @Override
  protected Type[] getPolicyTypes() { return new Type[] { BCloudHistoryExportConfig.TYPE }; }

  @Override
  protected String getWorkerThreadName() { return "NcsHistoryExportWorker"; }

  @Override
  public Logger getLogger() { return LOGGER; }

  @Override
  protected int getMinThreadPoolSize() { return MIN_THREAD_POOL_SIZE; }
  //endregion BCloudPolicyContainer overrides

  //region Life cycle
  @Override
  public void started() throws Exception
  {
    super.started();

    BTimeTrigger t = getRetryTrigger();
    linkTo("retryLink", t, BTimeTrigger.fireTrigger, retryFailedExports);
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();

    Property retryLink = getProperty("retryLink");
    if( retryLink != null ) remove(retryLink);
  }
  //endregion Life cycle

  //region Convenience properties
  public Optional<BHistoriesChannel> getHistoriesChannel()
  {
    BComplex channel = getParent();

    if (channel != null && channel instanceof BHistoriesChannel)
    {
      return Optional.of( (BHistoriesChannel) channel );
    }
    return Optional.empty();
  }
  //endregion Convenience properties

  Queue getAsyncWorkQueue() { return asyncWorkQueue; }

  //region Actions
  public void doExecuteAll()
  {
    if( ! isRunning() ) return;

    BCloudHistoryExportConfig[] configs = getChildren(BCloudHistoryExportConfig.class);
    for (BCloudHistoryExportConfig config : configs)
    {
      if( config.getEnabled() ) config.execute();
    }
  }

  public void doRetryFailedExports()
  {
    if( ! isRunning() ) return;

    BCloudHistoryExportConfig[] configs = getChildren(BCloudHistoryExportConfig.class);
    for (BCloudHistoryExportConfig config : configs)
    {
      if( ! config.isUnoperational() && config.isFault() && config.retryReady() )
      {
        config.execute();
      }
    }
  }
  //endregion Actions

  /*- ------------------------------------------------------------
      END JAVA DEFINITION
      ------------------------------------------------------------ -*/

  final static Logger LOGGER = Logger.getLogger("cloudLink.channel.history");
}
