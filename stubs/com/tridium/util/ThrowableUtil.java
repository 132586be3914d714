// Stand-in for the Niagara framework's com.tridium.util.ThrowableUtil: holds only what cloudLink calls.
package com.tridium.util;

public final class ThrowableUtil
{
  /** The throwable and up to depth frames of its stack trace, one a line. */
  public static String dumpToString(Throwable t, int depth)
  {
    StringBuilder sb = new StringBuilder(String.valueOf(t));
    StackTraceElement[] trace = t.getStackTrace();
    for (int i = 0; i < Math.min(depth, trace.length); i++) sb.append("\n  at ").append(trace[i]);
    return sb.toString();
  }

  private ThrowableUtil() {}
}
