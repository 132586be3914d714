// Stand-in for the Niagara framework's com.tridium.fox.message.FoxMessage: holds only what cloudLink calls.
package com.tridium.fox.message;

import java.util.LinkedHashMap;
import java.util.Map;

/** A fox message: named string fields. */
public class FoxMessage
{
  public void add(String name, String value) { fields.put(name, value); }

  public String getString(String name, String def)
  {
    String v = fields.get(name);
    return v == null ? def : v;
  }

  @Override public String toString() { return fields.keySet().toString(); }

  private final Map<String, String> fields = new LinkedHashMap<>();
}
