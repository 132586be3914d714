/*
 * Base component for policy containers that sit under a channel and run asynchronous policy work
 * on a thread pool. On start it creates a coalescing work queue, whose capacity comes from a
 * system property, and a ThreadPoolWorker that drains it. The worker's thread cap is
 * maxConcurrentExecutions, raised to the minimum pool size when lower. Changing that property
 * while running resizes the live pool, and stopping the component stops the worker. Subclasses
 * supply the logger, the legal parent channel type, the legal child policy types and the worker
 * thread name.
 */
package com.tridium.cloudLink.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;

@NiagaraType
@NiagaraProperty(
  name = "maxConcurrentExecutions",
  type = "int",
  defaultValue = "1",
  facets = {
    @Facet(
      name="BFacets.MIN",
      value="DEFAULT_MIN_THREAD_POOL_SIZE"
    ),
  }
)
public abstract class BCloudPolicyContainer extends BComponent
{
  /*===============================================================
    Properties
   ===============================================================*/
  public int getMaxConcurrentExecutions() { return getInt(maxConcurrentExecutions); }
  public void setMaxConcurrentExecutions(int v) { setInt(maxConcurrentExecutions, v, null); }

  /**
   * NiagaraProperty. Allow configuring async policies to run on up to N concurrent threads.
   */
  public static final Property maxConcurrentExecutions = newProperty(0, 1, BFacets.make(BFacets.MIN, BCloudPolicyContainer.DEFAULT_MIN_THREAD_POOL_SIZE));

  /*===============================================================
    Property Overrides
   ===============================================================*/

  public void changed(Property property, Context context)
  {
    // Only a running container with an existing worker is resized; otherwise started() reads the
    // property when it builds the worker.
    if (this.isRunning() && maxConcurrentExecutions.equals(property))
    {
      if (worker != null)
      {
        int maxPoolSize = getMaxConcurrentExecutions();
        // Values below the minimum, such as 0 with the default minimum of 1, are raised to the
        // minimum so the pool always has at least one thread.
        if (maxPoolSize < getMinThreadPoolSize())
        {
          maxPoolSize = getMinThreadPoolSize();
        }
        worker.setMaxThreads(maxPoolSize);
      }
    }
    super.changed(property, context);
  }

  /**
   * Policy animation.  Dump the state of the thread pool worker.
   */
  public void spy(SpyWriter out) throws Exception
  {
    if (this.isRunning() && worker != null)
    {
      worker.spy(out);
    }
    super.spy(out);
  }

  public abstract Logger getLogger();

  protected abstract Type getChannelType();

  protected abstract Type[] getPolicyTypes();

  protected abstract String getWorkerThreadName();

  protected int getMinThreadPoolSize()
  {
    return DEFAULT_MIN_THREAD_POOL_SIZE;
  }

  /*===============================================================
    Component Methods
   ===============================================================*/

  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    // A null parent, or any parent whose type is not the channel type, is rejected.
    return (parent != null && parent.getType().is(getChannelType()));
  }

  @Override
  public final boolean isChildLegal(BComponent child)
  {
    if (child != null)
    {
      // A child is legal when its type is, or extends, one of the policy types; an empty array
      // rejects every child.
      return Arrays.stream(getPolicyTypes())
                   .anyMatch(child.getType()::is);
    }
    return false;
  }

  @Override
  public void started() throws Exception
  {
    super.started();

    // Determine how many threads to allow
    int maxPoolSize = getMaxConcurrentExecutions();
    if (maxPoolSize < getMinThreadPoolSize())
    {
      maxPoolSize = getMinThreadPoolSize();
    }

    // Queue capacity defaults to 500 work items, configurable by system property.
    if (asyncWorkQueue == null)
    {
      // The queue is created only once and is kept across stop and restart; it is protected so
      // subclasses can enqueue work onto it.
      asyncWorkQueue = new CoalesceQueue(QUEUE_SIZE);
    }

    // Start the worker if it was not started
    if (worker == null)
    {
      // The worker is also created once and reuses the same queue on later starts.
      this.worker = new ThreadPoolWorker(asyncWorkQueue);
    }
    // A worker that is still running keeps its current thread count and thread name.
    if (!worker.isRunning())
    {
      worker.setMaxThreads(maxPoolSize);
      worker.start(getWorkerThreadName());
    }
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    if (worker != null && worker.isRunning())
    {
      try
      {
        worker.stop();
      }
      catch (Exception ex)
      {
        // A failure to stop is logged at SEVERE instead of being thrown, because super.stopped()
        // has already run.
        this.getLogger().log(Level.SEVERE, ex, () -> String.format("Unable to stop ThreadPoolWorker for %s", this.getName()));
      }
    }
  }

  /*===============================================================
    Members
   ===============================================================*/

  private final static int DEFAULT_MIN_THREAD_POOL_SIZE = 1;
  private final static int DEFAULT_QUEUE_SIZE = 500;
  private final static int QUEUE_SIZE;
  static
  {
    int size = Integer.getInteger("cloudLink.policyContainer.workerQueueSize", DEFAULT_QUEUE_SIZE);
    // Zero or negative property values fall back to the default, so setting -5 gives a queue
    // capacity of 500.
    if (size < 1)
    {
      size = DEFAULT_QUEUE_SIZE;
    }
    QUEUE_SIZE = size;
  }
  protected Queue asyncWorkQueue;

  private javax.baja.util.ThreadPoolWorker worker;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudPolicyContainer.class);
}
