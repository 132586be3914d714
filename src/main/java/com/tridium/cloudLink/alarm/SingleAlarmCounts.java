/*
 * Holds one source id together with a map from count names to values. set replaces a key's value
 * and returns the previous one; get returns NOT_FOUND for a key that is absent.
 */
package com.tridium.cloudLink.alarm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SingleAlarmCounts
{

  public SingleAlarmCounts(String sourceId)
  {
    this.sourceId = sourceId;
    counts = new HashMap<>();
  }

  public String getSourceId()
  {
    return sourceId;
  }

  public Map<String, Integer> getCounts()
  {
    return Collections.unmodifiableMap(counts);
  }

  public Integer set(String key, Integer value)
  {
    return counts.put(key, value);
  }

  public Integer get(String key)
  {
    // A missing key yields -1 instead of null, so callers never unbox a null Integer.
    return counts.getOrDefault(key, NOT_FOUND);
  }

  @Override
  public String toString()
  {
    return '{' + sourceId + ": " + counts.toString() + '}';
  }

  private final String sourceId;
  private final Map<String, Integer> counts;
  public static final int NOT_FOUND = -1;
}
