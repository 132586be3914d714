package com.tridium.cloudLink.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap in access order that holds at most {@code maxEntries} entries,
 * dropping the least recently used entry once that cap is passed.
 */
public class LruLinkedHashMap<K, V> extends LinkedHashMap<K, V>
{
  public LruLinkedHashMap(int maxEntries)
  {
    super(16, 0.75f, true);
    this.maxEntries = maxEntries;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
  {
    return size() > maxEntries;
  }

  private final int maxEntries;
}
