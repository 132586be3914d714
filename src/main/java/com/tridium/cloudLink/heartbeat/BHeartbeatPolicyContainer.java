package com.tridium.cloudLink.heartbeat;

import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.util.BCloudPolicyContainer;

import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

/**
 * This class contains all of the {@link BHeartbeatPolicy}s and manages the executions of them.
 *
 * It is mounted under a {@link BHeartbeatChannel}.
 */
@NiagaraType
@NiagaraProperty(
  name = "maxConcurrentExecutions",
  type = "int",
  defaultValue = "5",
  facets = @Facet(name = "BFacets.MIN", value = "MIN_THREAD_POOL_SIZE"),
  override = true
)
public class BHeartbeatPolicyContainer
  extends BCloudPolicyContainer
{

  ////////////////////////////////////////////////////////////////////////////
  // Associations
  ////////////////////////////////////////////////////////////////////////////

  @Override
  protected Type getChannelType() { return BHeartbeatChannel.TYPE; }

  @Override
  protected Type[] getPolicyTypes() { return new Type[]{BHeartbeatPolicy.TYPE}; }

  @Override
  protected String getWorkerThreadName() { return HEARTBEAT_WORKER_NAME; }

  /**
   * Gets the log of this heartbeat.
   */
  @Override
  public Logger getLogger() { return log; }

  /**
   * Gets the channel in which this container belongs.
   */
  public final BHeartbeatChannel getChannel()
  {
    if (channel == null) channel = (BHeartbeatChannel) getParent();
    if (channel == null) throw new IllegalStateException("getChannel() called on unmounted policy container object");

    return channel;
  }

  @Override
  protected int getMinThreadPoolSize() { return MIN_THREAD_POOL_SIZE; }

  Queue getAsyncWorkQueue() { return asyncWorkQueue; }

  ////////////////////////////////////////////////////////////////////////////
  // Framework Methods
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    switch (x)
    {
      // framework "stopped" callback
      case 12: fwStopped(); break;
    }

    return super.fw(x, a, b, c, d);
  }

  private void fwStopped() { channel = null; }

  /////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////

  private static final String HEARTBEAT_WORKER_NAME = "NcsHeartbeatWorker";
  static final Logger log = Logger.getLogger("cloudLink.channel.heartbeat");
  private static final int MIN_THREAD_POOL_SIZE = 2;


  /* Generated */

  //region Property "maxConcurrentExecutions"
  
  /**
   * Slot for the {@code maxConcurrentExecutions} property.
   * The maximum number of executions that this policy container
   * can run at the same time.
   * @see #getMaxConcurrentExecutions
   * @see #setMaxConcurrentExecutions
   */
  @Generated
  public static final Property maxConcurrentExecutions = newProperty(0, 5, BFacets.make("min",MIN_THREAD_POOL_SIZE));

  // endregion Property "maxConcurrentExecutions"
  
  //region Type
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BHeartbeatPolicyContainer.class);
  
  //endregion Type
  
  //region Fields
  
  private BHeartbeatChannel channel;
  
  //endregion Fields

}
