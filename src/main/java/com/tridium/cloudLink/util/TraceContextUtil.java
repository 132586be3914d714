package com.tridium.cloudLink.util;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes W3C trace-context headers for outgoing HTTP requests.
 */
public final class TraceContextUtil
{
  private TraceContextUtil()
  {
  }

  /**
   * Make a new, mutable map of trace headers holding a fresh W3C {@code traceparent} header
   * (version 00, random trace id and parent id, sampled flag).
   *
   * @param log the logger the header is logged to at FINE
   * @param description what the request is, for the log
   * @return a new map of header names to values, which the caller may add to
   */
  public static Map<String, Object> makeHttpTraceHeaders(Logger log, String description)
  {
    String traceParent = "00-" + randomHex(16) + '-' + randomHex(8) + "-01";
    log.log(Level.FINE, () -> String.format("%s: %s=%s", description, TRACEPARENT, traceParent));
    Map<String, Object> headers = new HashMap<>();
    headers.put(TRACEPARENT, traceParent);
    return headers;
  }

  private static String randomHex(int byteCount)
  {
    byte[] bytes = new byte[byteCount];
    random.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }

  private static final String TRACEPARENT = "traceparent";
  private static final SecureRandom random = new SecureRandom();
}
