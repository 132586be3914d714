package com.tridium.cloudLink.queue;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Creates message queue instances based upon configured information.
 *
 */
@NiagaraType
public class BMessageQueueFactory extends BComponent
{

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BMessageQueueFactory.class);
   
   
   public enum MessageQueueStorageType
   {
      inMemory
   }

   /**
    * Creates a message queue based upon the provided queue storage type
    * 
    * @param storageType type of queue we want to create.
    * @param queueSize configured size for the queue.
    * @param messageQueueWeight configured weight for the queue
    * @return a constructed message queue.
    */
   public static BAbstractMessageQueue create(MessageQueueStorageType storageType, long queueSize, int messageQueueWeight)
   {
      BInMemoryMessageQueue queue = new BInMemoryMessageQueue();
      queue.setQueueSize(queueSize);
      queue.setWeight(messageQueueWeight);
      return queue;
   }
}
