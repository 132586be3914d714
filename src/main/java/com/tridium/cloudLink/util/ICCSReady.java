package com.tridium.cloudLink.util;

/**
 * Callback invoked when CCS is ready.
 */
@FunctionalInterface
public interface ICCSReady
{
  /**
   * This is a functional interface, so a lambda or method reference can serve as the callback.
   */
  void onCCSReady();
}
