package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.command.CommandRequest;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for Command Queues.  Command Queues are components that are attached to a BCommandsChannel.  They are used
 * to store commands that are to be executed on the transport.
 *
 */
@NiagaraType
@NiagaraProperty(
   name = "priority",
   type = "BInteger",
   defaultValue = "BInteger.make(LOWEST_PRIORITY)",
   facets = {
      @Facet(name = "BFacets.MIN", value = "HIGHEST_PRIORITY"),
      @Facet(name = "BFacets.MAX", value = "LOWEST_PRIORITY")
   }

)
public abstract class BAbstractCommandQueue extends BComponent {

   private static final int HIGHEST_PRIORITY = 0;
   private static final int LOWEST_PRIORITY = 255;

  ////////////////////////////////////////////////////////////////
  // Property "priority"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code priority} property.
   * @see #getPriority
   * @see #setPriority
   */
  @Generated
  public static final Property priority = newProperty(0, BInteger.make(LOWEST_PRIORITY).getInt(),
      BFacets.make(BFacets.make("min", HIGHEST_PRIORITY), BFacets.make("max", LOWEST_PRIORITY)));
  
  /**
   * Get the {@code priority} property.
   * @see #priority
   */
  @Generated
  public int getPriority() { return getInt(priority); }
  
  /**
   * Set the {@code priority} property.
   * @see #priority
   */
  @Generated
  public void setPriority(int v) { setInt(priority, v, null); }

  //region Type
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractCommandQueue.class);

   /**
    * Default constructor.
    */
   public BAbstractCommandQueue()
   {
   }

   /**
    * Adds a request to the queue.
    * @param request The request to add.
    * @return true if the request was added, false otherwise.
    */
   public abstract boolean enqueue(CommandRequest request);

   /**
    * Removes the next request from the queue.
    * @return The request removed from the queue, or null if the queue is empty.
    */
   public abstract CommandRequest dequeue();

   /**
    * Removes a specified request from the queue.
    * @param request The request to remove.
    * @return true if the request was removed, false otherwise.
    */
   public abstract boolean dequeue(CommandRequest request);

   /**
    * Returns the next request in the queue that has a status of
    * Enqueued (but does not remove it from the queue).
    *
    * @return The next request in the queue that has a status of
    * Enqueued, or null if the queue is empty or no requests have a status of
    * Enqueued.
    */
   public abstract CommandRequest getNextToExecute();

   /**
    * Returns the number of requests in the queue.
    * @return The number of requests in the queue.
    */
   public abstract int getQueueSize();

   /**
    * @see #priority
    */
   @Override
   public void changed(Property prop, Context context)
   {
      // If not running, ignore the change.
      if (!isRunning())
         return;

      if (priority.equals(prop))
      {
         BCommandsChannel parent = (BCommandsChannel) getParent();
         if (parent != null)
         {
            parent.updatePriorityQueues();
         }
      }
   }

   public static int getHighestPriority() { return HIGHEST_PRIORITY; }

   public static int getLowestPriority() { return LOWEST_PRIORITY; }

   @Override
   public boolean isParentLegal(BComponent parent) { return (parent instanceof BCommandsChannel); }
}
