package com.tridium.cloudLink.transport;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pairs a message with the caller's future, a per-attempt transport future, an id and a retry
 * budget.
 */
public class MessageWrapper<T extends IMessage>
{

  public MessageWrapper(T message)
  {
    // Uses a random UUID as the id, no message future and the default budget of 3 retries.
    this(message, null, UUID.randomUUID().toString(), DEFAULT_RETRY_COUNT);
  }

  public MessageWrapper(T message, CompletableFuture<IMessageResponse> future)
  {
    this(message, future, UUID.randomUUID().toString(), DEFAULT_RETRY_COUNT);
  }

  public MessageWrapper(T message, CompletableFuture<IMessageResponse> future, int numRetries)
  {
    this(message, future, UUID.randomUUID().toString(), numRetries);
  }

  public MessageWrapper(T message, CompletableFuture<IMessageResponse> future, String messageId, int numRetries)
  {
    this.message = message;
    this.messageFuture = future;
    this.transportFuture = new CompletableFuture<>();
    this.messageId = messageId;
    // With numRetries 3, canRetry() returns true three times (counter 2, 1, 0), then false. A
    // value of 0 or less never allows a retry.
    this.retryCounter = new AtomicInteger(numRetries);
  }

  public CompletableFuture<IMessageResponse> getMessageFuture()
  {
    return this.messageFuture;
  }

  public void setMessageFuture(CompletableFuture<IMessageResponse> future)
  {
    this.messageFuture = future;
  }

  public CompletableFuture<IMessageResponse> getTransportFuture()
  {
    return this.transportFuture;
  }

  public T getMessage()
  {
    return this.message;
  }

  public String getMessageId()
  {
    return this.messageId;
  }

  /**
   * Decrements the retry counter and determines if the message can be retried, which is the case
   * if the counter was greater than zero before decrementing.
   * If retryable, generates a new transport future.
   * @return true if the message can be retried
   */
  public boolean canRetry()
  {
    boolean retry = this.retryCounter.decrementAndGet() >= 0;
    if (retry)
    {
      // A CompletableFuture completes only once, so each new attempt needs a fresh one.
      this.transportFuture = new CompletableFuture<>();
    }
    return retry;
  }

  private CompletableFuture<IMessageResponse> messageFuture;
  private CompletableFuture<IMessageResponse> transportFuture;

  private final T message;
  private final String messageId;
  private final AtomicInteger retryCounter;

  private static final int DEFAULT_RETRY_COUNT = 3;

}
