/*
 * Holds the list of per-source alarm counts for one counting run; callers fill it with add, reset
 * it with clear, and read it back through getSources.
 */
package com.tridium.cloudLink.alarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlarmCountEvent
{

  public List<SingleAlarmCounts> getSources()
  {
    // The returned view is read-only but still shows later add and clear calls.
    return Collections.unmodifiableList(sources);
  }

  public void clear()
  {
    sources.clear();
  }

  public void add(SingleAlarmCounts single)
  {
    sources.add(single);
  }

  @Override
  public String toString()
  {
    return "sources: [" + sources + ']';
  }

  private final List<SingleAlarmCounts> sources = new ArrayList<>();
}
