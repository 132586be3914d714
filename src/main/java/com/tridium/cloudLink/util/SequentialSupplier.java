package com.tridium.cloudLink.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * A supplier for generating unique sequence Ids for objects.
 */
public class SequentialSupplier implements Supplier<String>
{
  /**
   * Call get() on this object to get the next int in the sequence.
   * @return The next int in the sequence, as a string.
   */
  @Override
  public String get()
  {
    // The first call returns "1". AtomicInteger keeps ids unique across threads. After
    // Integer.MAX_VALUE, the next id wraps to "-2147483648".
    return Integer.toString(id.incrementAndGet());
  }

  /**
   * A counter to keep track of the latest sequence id, that was handed out.
   */
  private final AtomicInteger id = new AtomicInteger(0);
}
