package com.tridium.cloudLink.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import org.junit.jupiter.api.Test;

class SingletonInMemoryMessageQueueTest
{
  /** The shared queue takes its size from the component, and once full fails the message's future. */
  @Test
  void fullSharedQueueFailsTheMessageWithQueueFull() throws Exception
  {
    BSingletonInMemoryMessageQueue q = new BSingletonInMemoryMessageQueue();
    q.setQueueSize(1024);
    q.start();
    try
    {
      CompletableFuture<IMessageResponse> first = new CompletableFuture<>(), second = new CompletableFuture<>();
      q.enqueueMessage(new MessageWrapper<>(new AmqpMessage(new byte[1024], Collections.emptyMap()), first));
      q.enqueueMessage(new MessageWrapper<>(new AmqpMessage(new byte[1024], Collections.emptyMap()), second));

      assertEquals(1, q.getQueuedMessageCount());
      assertFalse(first.isDone());
      ExecutionException e = assertThrows(ExecutionException.class, second::get);
      assertTrue(e.getCause() instanceof IOException && e.getCause().getMessage().endsWith(BAbstractMessageQueue.QUEUE_FULL_MESSAGE), e.toString());
    }
    finally
    {
      q.stop();
    }
  }
}
