package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.GetLastTimestampsResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BAbsTime;

/**
 * CompositeGetLastTimestampsResult merges segments of last timestamps into a single read-only view, so that an
 * application can add segments as they are received.
 */
public class CompositeGetLastTimestampsResult implements GetLastTimestampsResult
{
  @Override
  public Map<String, BAbsTime> getLastTimestamps()
  {
    // The view is live, so segments added later appear in maps already returned.
    return Collections.unmodifiableMap(lastTimestamps);
  }

  public void addLastTimestamps(Map<String, BAbsTime> segment)
  {
    // A key repeated in a later segment replaces the earlier timestamp.
    lastTimestamps.putAll(segment);
  }

  private final Map<String, BAbsTime> lastTimestamps = new HashMap<>();
}
