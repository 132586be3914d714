package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
   {
      @NiagaraProperty(
         name = "queueSize",
         type = "long",
         defaultValue = "1048576",
         facets = {
            @Facet(name = "BFacets.MIN", value = "1024"),
            @Facet(name = "BFacets.MAX", value = "Long.MAX_VALUE")
         }
      ),
      @NiagaraProperty(
         name = "weight",
         type = "int",
         defaultValue = "1",
         facets = {
            @Facet(name = "BFacets.MIN", value = "1"),
            @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")
         }
      )
   }
)
public class BInMemoryMessageQueue extends BAbstractMessageQueue
{

  ////////////////////////////////////////////////////////////////
  // Property "queueSize"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code queueSize} property.
   * The queue size.  The value is measured in bytes.
   * @see #getQueueSize
   * @see #setQueueSize
   */
  @Generated
  public static final Property queueSize = newProperty(0, 1048576,
      BFacets.make(BFacets.make("min", 1024), BFacets.make("max", Long.MAX_VALUE)));
  
  /**
   * Get the {@code queueSize} property.
   * The queue size.  The value is measured in bytes.
   * @see #queueSize
   */
  @Override
  @Generated
  public long getQueueSize() { return getLong(queueSize); }
  
  /**
   * Set the {@code queueSize} property.
   * The queue size.  The value is measured in bytes.
   * @see #queueSize
   */
  @Override
  @Generated
  public void setQueueSize(long v) { setLong(queueSize, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "weight"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code weight} property.
   * The weight of the queue for processing messages between queues or the send data queue and the
   * message queue.  Higher number means more messages are processed for this queue.
   * @see #getWeight
   * @see #setWeight
   */
  @Generated
  public static final Property weight = newProperty(0, 1,
      BFacets.make(BFacets.make("min", 1), BFacets.make("max", Integer.MAX_VALUE)));
  
  /**
   * Get the {@code weight} property.
   * The weight of the queue for processing messages between queues or the send data queue and the
   * message queue.  Higher number means more messages are processed for this queue.
   * @see #weight
   */
  @Override
  @Generated
  public int getWeight() { return getInt(weight); }
  
  /**
   * Set the {@code weight} property.
   * The weight of the queue for processing messages between queues or the send data queue and the
   * message queue.  Higher number means more messages are processed for this queue.
   * @see #weight
   */
  @Override
  @Generated
  public void setWeight(int v) { setInt(weight, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BInMemoryMessageQueue.class);

   public BInMemoryMessageQueue()
   {
   }

   /**
    * Constructor with default size setting.
    * 
    * @param size default the queue size.
    */
   public BInMemoryMessageQueue(int size)
   {
      setQueueSize(size);
   }
   
   @Override
   public void started() throws Exception
   {
      super.started();
      
      queue.clear();
      pendingSet.clear();
      dataSize = 0;
   }
   
   @Override
   public void stopped() throws Exception
   {
      clear();
      
      super.stopped();
   }

   @Override
   public void enqueueMessage(MessageWrapper<? extends IMessage> messageWrapper)
   {
      log.finer(() -> "entering enqueueMessage for " + messageWrapper.getMessageId());
      if(isFull())
      {
         String transportType = getParent() instanceof BTransportConfig ? ((BTransportConfig)getParent()).getTransportType() : toString(null);
         CompletableFuture<IMessageResponse> future = messageWrapper.getMessageFuture();
         Exception e = new IOException(String.format("%s %s", transportType, QUEUE_FULL_MESSAGE));
         future.completeExceptionally(e);
         log.finer(() -> "exiting enqueueMessage, queue full enqueue failed for " + messageWrapper.getMessageId());
         return;
      }
      
      doEnqueue(messageWrapper, "enqueueMessage");
   }

   /**
    * Creates (or gets) a future to block and wait for queue capacity before enqueuing the message.
    *
    * @param messageWrapper the message to wait to time to enqueue.
    */
   @Override
   public void blockingEnqueueMessage(MessageWrapper<? extends IMessage> messageWrapper)
   {
      log.finer(() -> "entering blockingEnqueueMessage for " + messageWrapper.getMessageId());

      //Block until ready to enqueue.
      do
      {
         if(!isFull())
         {
            break;   // Ready, break out of loop.
         }
         log.fine(() -> "The queue is full, blocking.");

         // Get a handle to the future to block on while holding the writeLock.
         CompletableFuture<Void> localEnqueueFuture;
         reentrantLock.writeLock().lock();
         try
         {
            if(enqueueFuture == null)
            {
               enqueueFuture = new CompletableFuture<>();
            }
            localEnqueueFuture = enqueueFuture;
         }
         finally
         {
            reentrantLock.writeLock().unlock();
         }

         try
         {
            // Block waiting on future.
            localEnqueueFuture.get(QUEUE_BLOCKED_TIMEOUT, TimeUnit.SECONDS);
         }
         catch(InterruptedException | CancellationException ex)
         {
            log.log(Level.FINE, "interrupted waiting on enqueue future exiting", ex);
            messageWrapper.getMessageFuture().completeExceptionally(ex);
            return;
         }
         catch(ExecutionException ex)
         {
            log.log(Level.FINE, "exception waiting on enqueue future exiting", ex);
            messageWrapper.getMessageFuture().completeExceptionally(ex);
            return;
         }
         catch(TimeoutException ex)
         {
            log.log(Level.FINE, "timeout waiting on enqueue future", ex);
         }

         // Loop checking if queue is full. Thread could be multiple loop levels deep at this point.
      } while (true);

      doEnqueue(messageWrapper, "blockingEnqueueMessage");
   }

   /**
    * Checks permissions if an HTTP request message and adds the request message to the queue if permitted.
    *
    * @param messageWrapper the message to potentially enqueue
    * @param methodName the name of the calling method to include in log messages
    */
   private void doEnqueue(MessageWrapper<? extends IMessage> messageWrapper, String methodName)
   {
      if(messageWrapper.getMessage() instanceof HttpRequestMessage)
      {
         try
         {
            BHttpTransport.checkPermission((HttpRequestMessage) messageWrapper.getMessage());
         }
         catch(SecurityException ex)
         {
            // Complete exceptionally and return if the caller lacks permissions for this HTTP method
            CompletableFuture<IMessageResponse> future = messageWrapper.getMessageFuture();
            future.completeExceptionally(ex);
            log.finer(() -> "exiting "+ methodName +", caller has insufficient privileges to send HTTP request with id " + messageWrapper.getMessageId());
            return;
         }
      }

      reentrantLock.writeLock().lock();
      try
      {
         queue.addLast(messageWrapper);
         dataSize += messageWrapper.getMessage().getLength();
      }
      finally
      {
         reentrantLock.writeLock().unlock();
      }
      
      log.finer(() -> "exiting " + methodName + " for " + messageWrapper.getMessageId());
   }
   
   @Override
   public MessageWrapper<? extends IMessage> pullMessage()
   {
      log.finer(() -> "entering pullMessage");
      
      MessageWrapper<? extends IMessage> messageWrapper = queue.pollFirst();
      if(messageWrapper == null)
      {
         log.finer(() -> "exiting pullMessage, queue empty");
         return null;
      }

      pendingSet.put(messageWrapper.getMessageId(), messageWrapper);
      log.finer(() -> "exiting pullMessage, returning message " + messageWrapper.getMessageId());
      
      return messageWrapper;
   }
   
   @Override
   public void retryMessage(String messageId)
   {
      log.finer(() -> "entering retryMessage for " + messageId);

      boolean messageFound = false;
      MessageWrapper<? extends IMessage> messageWrapper = pendingSet.remove(messageId);
      if(messageWrapper != null)
      {
         queue.addFirst(messageWrapper);
         messageFound = true;
      }
      
      if(messageFound)
      {
         log.finer(() -> "exiting retryMessage, message requeued for " + messageId);
      }
      else
      {
         log.finer(() -> "exiting retryMessage, message not found for " + messageId);
      }
   }
   
   @Override
   public void dequeueMessage(String messageId)
   {
      log.finer(() -> "entering dequeueMessage for " + messageId);

      MessageWrapper<? extends IMessage> messageWrapper = pendingSet.remove(messageId);
      if(messageWrapper != null)
      {
         reentrantLock.writeLock().lock();
         try
         {
            dataSize -= messageWrapper.getMessage().getLength();
            // This code path should never get hit: meaning we should not see an error trace.
            if( dataSize < 0 )
            {
               // Increment error count.
               queueDataSizeErrorCount++;
               long start = Clock.ticks();
               dataSize = 0;
               for(MessageWrapper<? extends IMessage> wrapper : queue)
               {
                  dataSize += wrapper.getMessage().getLength();
               }
               for(MessageWrapper<? extends IMessage> wrapper : pendingSet.values())
               {
                  dataSize += wrapper.getMessage().getLength();
               }
               long recalcTime = Clock.ticks() - start;
               log.warning(() -> String.format("BMessageQueue, dataSize below zero recalculated queue size in %d ms.", recalcTime));
               totalQueueDataSizeRecalculationTime += recalcTime;
            }
            if(enqueueFuture != null)
            {
               // Release any thread blocked in blockingEnqueueMessage.
               log.finer("Completing blocking future.");
               enqueueFuture.complete(null);
               enqueueFuture = null;
            }
         }
         finally
         {
            reentrantLock.writeLock().unlock();
         }
         log.finer(() -> "exiting dequeueMessage, for " + messageId);
      }
      else
      {
         log.finer(() -> "exiting dequeueMessage, message not found for " + messageId);
      }
   }
   
   @Override
   public void clear()
   {
      log.finer(() -> "entering clear");
      reentrantLock.writeLock().lock();
      try
      {
         for(MessageWrapper<? extends IMessage> wrapper : queue)
         {
            log.finest(() -> "removing queued message with id " + wrapper.getMessageId());
            CompletableFuture<IMessageResponse> iMessageResponseCompletableFuture = wrapper.getMessageFuture();
            if(iMessageResponseCompletableFuture == null)
            {
                log.info("Clearing message queue and found message without future.");
                continue;
            }

            iMessageResponseCompletableFuture.cancel(true);
         }

         for(MessageWrapper<? extends IMessage> wrapper : pendingSet.values())
         {
            log.finest(() -> "removing pending message with id " + wrapper.getMessageId());
            CompletableFuture<IMessageResponse> iMessageResponseCompletableFuture = wrapper.getMessageFuture();
            if(iMessageResponseCompletableFuture == null)
            {
               log.info("Clearing pending messages and found message without future.");
               continue;
            }

            iMessageResponseCompletableFuture.cancel(true);
         }
         queue.clear();
         pendingSet.clear();
         dataSize = 0;
         if(enqueueFuture != null)
         {
            enqueueFuture.cancel(true);
            enqueueFuture = null;
         }
      }
      finally
      {
         reentrantLock.writeLock().unlock();
      }
      log.finer(() -> "exiting clear");
   }
   
   @Override
   public boolean isEmpty()
   {
      return queue.isEmpty();
   }

   @Override
   public int getQueuedMessageCount()
   {
      return queue.size();
   }

   @Override
   public int getPendingMessageCount()
   {
      return pendingSet.size();
   }
   
   @Override
   public boolean isFull()
   {
      reentrantLock.readLock().lock();
      try
      {
         return getQueueSize() <= (dataSize);
      }
      finally
      {
         reentrantLock.readLock().unlock();
      }
   }

   @Override
   public boolean isBlocked()
   {
      reentrantLock.readLock().lock();
      try
      {
         return enqueueFuture != null;
      }
      finally
      {
         reentrantLock.readLock().unlock();
      }
   }

   @Override
   public void spy(SpyWriter out) throws Exception
   {
      out.startProps("Message Queue");
      
      out.prop("Queued messages", queue.size());
      out.prop("Pending messages", pendingSet.size());

      reentrantLock.readLock().lock();
      try
      {
         out.prop("Current queue data size (bytes)", dataSize);
         out.prop("Queue Data Size Error Count", queueDataSizeErrorCount);
         out.prop("Total Queue Data Size Recalculation time (ms)", totalQueueDataSizeRecalculationTime);
      }
      finally
      {
         reentrantLock.readLock().unlock();
      }
      
      out.endProps();
      
      super.spy(out);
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
         return getParent().getParent().getParent().getName() + COLON +
               ((BTransportConfig) getParent()).getTransportType() + COLON + IN_MEM;
      }
      catch(Exception ex)
      {
         return IN_MEM;
      }
   }

   // Data Members
   private final ConcurrentLinkedDeque<MessageWrapper<? extends IMessage>> queue = new ConcurrentLinkedDeque<>();
   private final Map<String, MessageWrapper<? extends IMessage>> pendingSet = new ConcurrentHashMap<>();
   private final ReadWriteLock reentrantLock = new ReentrantReadWriteLock();
   private CompletableFuture<Void> enqueueFuture;

   private long dataSize;
   private long queueDataSizeErrorCount;
   private long totalQueueDataSizeRecalculationTime;
   
   private static final String IN_MEM = "In-Mem-MsgQ";
   private static final char COLON = ':';
   
   private static final Logger log = Logger.getLogger("cloudLink.queue.inMemory");
}
