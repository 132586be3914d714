// Stand-in for the Niagara framework's com.tridium.util.ThrowableUtil: holds only what cloudLink calls.
package com.tridium.util;

/** Text forms of throwables. */
public final class ThrowableUtil
{
  /** The throwable's class and message, followed by at most that many frames of its stack, one a line. */
  public static String dumpToString(Throwable t, int frames)
  {
    StringBuilder sb = new StringBuilder(t.toString());
    StackTraceElement[] stack = t.getStackTrace();
    for (int i = 0; i < Math.min(frames, stack.length); i++) sb.append("\n  at ").append(stack[i]);
    return sb.toString();
  }

  private ThrowableUtil() {}
}
