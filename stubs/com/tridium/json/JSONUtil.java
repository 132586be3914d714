// Stand-in for the Niagara framework's com.tridium.json.JSONUtil: holds only what cloudLink calls.
package com.tridium.json;

import java.util.Iterator;
import java.util.TreeSet;

public final class JSONUtil
{
  private JSONUtil() {}

  /** The object's keys in natural (alphabetical) order. */
  public static Iterator<String> sortedKeys(JSONObject o)
  {
    return new TreeSet<>(o.map.keySet()).iterator();
  }

  /** The value's string form (numbers and booleans included), or null when absent or JSON null. */
  public static String getString(JSONObject o, String key)
  {
    Object v = o.opt(key);
    return v == null || v == JSONObject.NULL ? null : v.toString();
  }
}
