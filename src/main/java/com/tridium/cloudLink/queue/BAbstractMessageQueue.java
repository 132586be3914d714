package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BAbstractMessageQueue extends BComponent
{

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractMessageQueue.class);

  /**
   * Enqueue a message into this queue.
   * @param message message wrapper holding the message and message future to be enqueued.
   */
  public abstract void enqueueMessage(MessageWrapper<? extends IMessage> message);

    /**
    * Blocking enqueue a message into this queue.
    *
    * @param message message wrapper holding the message and message future to be enqueued.
    */
   public abstract void blockingEnqueueMessage(MessageWrapper<? extends IMessage> message);

   /**
    * Takes the message at the head of the queue to send and holds it as pending until it is
    * dequeued or retried.
    *
    * @return the message to send, null if none.
    */
   public abstract MessageWrapper<? extends IMessage> pullMessage();

   /**
    * Marks a message for a transport retry.
    *
    * @param messageId message id to be re-added at the head of the queue.
    */
   public abstract void retryMessage(String messageId);

   /**
    * Dequeues a message for removal.
    * 
    * @param messageId the message id to remove
    */
   public abstract void dequeueMessage(String messageId);

   /**
    * Sets the measure of the queue size.  Typically bytes or messages.
    * 
    * @param queueSize the queue size.
    */
   public abstract void setQueueSize(long queueSize);

   /**
    * Gets the measure of the queue size.  Typically bytes or messages.
    * 
    * @return the configured queue size.
    */
   public abstract long getQueueSize();

   /**
    * The weight of the queue for processing messages between queues or the send data queue and the
    * message queue.  Higher number means more messages are processed for this queue.
    * 
    * @param weight configured weight.
    */
   public abstract void setWeight(int weight);

   /**
    * The weight of the queue for processing messages between queues or the send data queue and the
    * message queue.  Higher number means more messages are processed for this queue.
    * 
    * @return the configured weight.
    */
   public abstract int getWeight();
   
   /**
    * Flushes the message queue.
    */
   public abstract void clear();
   
   /**
    * Checks if the queue is empty.
    * 
    * @return true if empty.
    */
   public abstract boolean isEmpty();

   /**
    * Gets the count of messages in the queue, pending messages not included.
    * 
    * @return count of messages in the queue, not including pending messages.
    */
   public abstract int getQueuedMessageCount();

   /**
    * @return count of messages pending transmission.
    */
   public abstract int getPendingMessageCount();
   
   /**
    * Checks if the queue is full.
    * 
    * @return true if full.
    */
   public abstract boolean isFull();

   /**
    * Checks if the queue is blocked.
    * 
    * The queue is considered blocked if a queue is prepared to enqueue a message but no room exists in the queue.
    *
    * @return true if blocked.
    */
   public abstract boolean isBlocked();

   public static final String QUEUE_FULL_MESSAGE = "Transport Queue is full, try again later.";

   protected static final int QUEUE_FULL_SLEEP_DELAY = 1000;
   
   protected static final int QUEUE_BLOCKED_TIMEOUT = 60;
   
}
