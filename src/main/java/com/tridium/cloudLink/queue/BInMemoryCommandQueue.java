package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.command.BCommandStatus;
import com.tridium.cloudLink.command.CommandRequest;

import java.util.concurrent.ConcurrentLinkedDeque;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * In-Memory implementation of a command queue backed by a ConcurrentLinkedDeque.
 *
 */
@NiagaraType
@NiagaraProperty(
   name = "maxSize",
   type = "BInteger",
   defaultValue = "BInteger.make(20)",
   facets = {
      @Facet(name = "BFacets.MIN", value = "1"),
      @Facet(name = "BFacets.MAX", value = "1024")
   }
)
public class BInMemoryCommandQueue extends BAbstractCommandQueue {

  ////////////////////////////////////////////////////////////////
  // Property "maxSize"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code maxSize} property.
   * @see #getMaxSize
   * @see #setMaxSize
   */
  @Generated
  public static final Property maxSize = newProperty(0, BInteger.make(20).getInt(),
      BFacets.make(BFacets.make("min", 1), BFacets.make("max", 1024)));
  
  /**
   * Get the {@code maxSize} property.
   * @see #maxSize
   */
  @Generated
  public int getMaxSize() { return getInt(maxSize); }
  
  /**
   * Set the {@code maxSize} property.
   * @see #maxSize
   */
  @Generated
  public void setMaxSize(int v) { setInt(maxSize, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BInMemoryCommandQueue.class);

  /**
    * Default constructor.
    */
   public BInMemoryCommandQueue() {
   }

   @Override
   public boolean enqueue(CommandRequest request) {
      if( queue.size() < getMaxSize() ) {
         queue.add(request);
         return true;
      }
      return false;
   }

   @Override
   public CommandRequest dequeue() {
      if (queue.isEmpty()) {
         return null;
      }
      return queue.pollFirst();
   }

   @Override
   public boolean dequeue(CommandRequest request) {
      return queue.remove(request);
   }

   @Override
   public CommandRequest getNextToExecute() {
      for (CommandRequest req : queue) {
         if (req.getStatus() == BCommandStatus.Enqueued) {
            return req;
         }
      }
      return null;
   }

   @Override
   public int getQueueSize() {
      return queue.size();
   }

   @Override
   public String toString(Context cx)
   {
      try
      {
         if (!isMounted())
         {
            return IN_MEM;
         }
         return getParent().getName() + COLON + getName() + COLON + IN_MEM;
      }
      catch(Exception ex)
      {
         return IN_MEM;
      }
   }
   
   private final ConcurrentLinkedDeque<CommandRequest> queue = new ConcurrentLinkedDeque<>();
   private static final String IN_MEM = "In-Mem-CmdQ";
   private static final String COLON = ":";
}
