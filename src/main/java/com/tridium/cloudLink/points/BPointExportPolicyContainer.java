package com.tridium.cloudLink.points;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BPointsChannel;
import com.tridium.cloudLink.util.BCloudPolicyContainer;

import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.Queue;

/**
 * BPointExportPolicyContainer is a container of point export policies for the points channel.
 */
@NiagaraType
@NiagaraProperties({
@NiagaraProperty(
  name = "defaultExportPolicy",
  type = "BPointExportPolicy",
  defaultValue = "BPointExportPolicy.make(\"station:|slot:/|neql:n:point and not \" + EXCLUDED.getQName())",
  flags = 256
),
@NiagaraProperty(
  name = "covExportPolicy",
  type = "BPointCovExportPolicy",
  defaultValue = "new BPointCovExportPolicy()",
  flags = 256
),
@NiagaraProperty(
  name = "maxConcurrentExportExecutions",
  type = "int",
  defaultValue = "10",
  flags = 7,
  facets = @Facet(name = "BFacets.MIN", value = "MIN_THREAD_POOL_SIZE")
),
@NiagaraProperty(
  name = "maxConcurrentExecutions",
  type = "int",
  defaultValue = "4",
  override = true,
  facets = @Facet(name = "BFacets.MIN", value = "MIN_THREAD_POOL_SIZE")
)
})
@NiagaraActions({
  @NiagaraAction(
    name = "executeAll",
    flags = 256
  ),
  @NiagaraAction(
    name = "retryFailedExports",
    flags = 256
  ),
  @NiagaraAction(
    name = "addPolicy"
  )
})
public class BPointExportPolicyContainer
  extends BCloudPolicyContainer
{
  private static final int                                    MIN_THREAD_POOL_SIZE   = 1;

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "defaultExportPolicy"

  /**
   * Slot for the {@code defaultExportPolicy} property.
   * @see #getDefaultExportPolicy
   * @see #setDefaultExportPolicy
   */
  @Generated
  public static final Property defaultExportPolicy = newProperty(256, BPointExportPolicy.make("station:|slot:/|neql:n:point and not " + CloudLinkConstants.EXCLUDED.getQName()), null);

  /**
   * Get the {@code defaultExportPolicy} property.
   * @see #defaultExportPolicy
   */
  @Generated
  public BPointExportPolicy getDefaultExportPolicy() { return (BPointExportPolicy)get(defaultExportPolicy); }

  /**
   * Set method for the {@code defaultExportPolicy} property.
   * @see #getDefaultExportPolicy
   */
  @Generated
  public void setDefaultExportPolicy(BPointExportPolicy v) { set(defaultExportPolicy, v, null); }

  //endregion Property "defaultExportPolicy"

  //region Property "covExportPolicy"

  /**
   * Slot for the {@code covExportPolicy} property.
   * @see #getCovExportPolicy
   * @see #setCovExportPolicy
   */
  @Generated
  public static final Property covExportPolicy = newProperty(256, new BPointCovExportPolicy(), null);

  /**
   * Get the {@code covExportPolicy} property.
   * @see #covExportPolicy
   */
  @Generated
  public BPointCovExportPolicy getCovExportPolicy() { return (BPointCovExportPolicy)get(covExportPolicy); }

  /**
   * Set method for the {@code covExportPolicy} property.
   * @see #getCovExportPolicy
   */
  @Generated
  public void setCovExportPolicy(BPointCovExportPolicy v) { set(covExportPolicy, v, null); }

  //endregion Property "covExportPolicy"

  //region Property "maxConcurrentExportExecutions"

  /**
   * Slot for the {@code maxConcurrentExportExecutions} property.
   * @see #getMaxConcurrentExportExecutions
   * @see #setMaxConcurrentExportExecutions
   */
  @Generated
  public static final Property maxConcurrentExportExecutions = newProperty(7, 10, BFacets.make(BFacets.MIN, MIN_THREAD_POOL_SIZE));

  /**
   * Get the {@code maxConcurrentExportExecutions} property.
   * @see #maxConcurrentExportExecutions
   */
  @Generated
  public int getMaxConcurrentExportExecutions() { return getInt(maxConcurrentExportExecutions); }

  /**
   * Set method for the {@code maxConcurrentExportExecutions} property.
   * @see #getMaxConcurrentExportExecutions
   */
  @Generated
  public void setMaxConcurrentExportExecutions(int v) { setInt(maxConcurrentExportExecutions, v, null); }

  //endregion Property "maxConcurrentExportExecutions"

  //region Property "maxConcurrentExecutions"

  /**
   * Slot for the {@code maxConcurrentExecutions} property.
   */
  @Generated
  public static final Property maxConcurrentExecutions = newProperty(0, 4, BFacets.make(BFacets.MIN, MIN_THREAD_POOL_SIZE));

  //endregion Property "maxConcurrentExecutions"

  //region Action "executeAll"

  /**
   * Slot for the {@code executeAll} action.
   * @see #executeAll()
   */
  @Generated
  public static final Action executeAll = newAction(256, null);

  /**
   * Invoke the {@code executeAll} action.
   * @see #executeAll
   */
  @Generated
  public void executeAll() { invoke(executeAll, null, null); }

  //endregion Action "executeAll"

  //region Action "retryFailedExports"

  /**
   * Slot for the {@code retryFailedExports} action.
   * @see #retryFailedExports()
   */
  @Generated
  public static final Action retryFailedExports = newAction(256, null);

  /**
   * Invoke the {@code retryFailedExports} action.
   * @see #retryFailedExports
   */
  @Generated
  public void retryFailedExports() { invoke(retryFailedExports, null, null); }

  //endregion Action "retryFailedExports"

  //region Action "addPolicy"

  /**
   * Slot for the {@code addPolicy} action.
   * @see #addPolicy()
   */
  @Generated
  public static final Action addPolicy = newAction(0, null);

  /**
   * Invoke the {@code addPolicy} action.
   * @see #addPolicy
   */
  @Generated
  public void addPolicy() { invoke(addPolicy, null, null); }

  //endregion Action "addPolicy"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BPointExportPolicyContainer.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


////////////////////////////////////////////////////////////////
// Policy
////////////////////////////////////////////////////////////////

  @Override
  protected Type getChannelType()
  {
    return BPointsChannel.TYPE;
  }

  @Override
  protected Type[] getPolicyTypes()
  {
    return new Type[] {
      BPointExportPolicy.TYPE
    };
  }

  @Override
  protected String getWorkerThreadName()
  {
    return "NcsPointExportWorker";
  }

  @Override
  protected int getMinThreadPoolSize()
  {
    return MIN_THREAD_POOL_SIZE;
  }

  @Override
  public Logger getLogger()
  {
    return LOGGER;
  }

////////////////////////////////////////////////////////////////
// Export methods
////////////////////////////////////////////////////////////////

  public final BPointsChannel getChannel()
  {
    return (BPointsChannel)getParent();
  }

  Queue getAsyncWorkQueue()
  {
    return asyncWorkQueue;
  }

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  public void doAddPolicy()
  {
    add(LEX.getText("points.export.name") + '?', BPointExportPolicy.make());
  }

  public void doExecuteAll()
  {
    if (!isRunning())
    {
      return;
    }

    BPointExportPolicy[] configs = getChildren(BPointExportPolicy.class);

    for (BPointExportPolicy config : configs)
    {
      if (config.getEnabled())
      {
        config.execute();
      }
    }
  }

  public void doRetryFailedExports()
  {
    if (!isRunning())
    {
      return;
    }

    BPointExportPolicy[] configs = getChildren(BPointExportPolicy.class);

    for (BPointExportPolicy config : configs)
    {
      if (!config.isUnoperational() && config.isFault())
      {
        config.execute();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon                                LEX                                              = Lexicon.make(BPointExportPolicyContainer.class);

  static final         Logger LOGGER = Logger.getLogger("cloudLink.channel.point");
}
