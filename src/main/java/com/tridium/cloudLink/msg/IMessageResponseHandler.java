package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface IMessageResponseHandler<T>
{
//region Methods
  /**
   * Obtains the response future from the channel future.
   * @param channelFuture - the channelFuture of T
   * @return CompletableFuture of IMessageResponse for the message associated to the given future
   */
  default CompletableFuture<IMessageResponse> getFuture( CompletableFuture<T> channelFuture )
  {
    // This passes no message, so channelFuture is the only source; callers without a channel
    // future should use the two-argument form.
    return getFuture( channelFuture, null );
  }

  /**
   * Obtains the response future from the channel future.
   * @param channelFuture - the channelFuture of T
   * @param message - the message (useful if there is no channelFuture)
   * @return CompletableFuture of IMessageResponse for the message associated to the given future
   */
  CompletableFuture<IMessageResponse> getFuture( CompletableFuture<T> channelFuture, IMessage message );
//endregion Methods
}
