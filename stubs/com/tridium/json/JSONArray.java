// Stand-in for the Niagara framework's com.tridium.json.JSONArray: holds only what cloudLink calls.
package com.tridium.json;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of JSON values. */
public class JSONArray
{
  private final List<Object> list = new ArrayList<>();

  public JSONArray() {}

  public JSONArray(JSONTokener x)
  {
    if (x.nextClean() != '[')
      throw x.error("A JSONArray text must begin with '['");
    int c = x.nextClean();
    if (c == ']')
      return;
    x.back(c);
    while (true)
    {
      list.add(x.nextValue());
      c = x.nextClean();
      if (c == ']')
        return;
      if (c != ',')
        throw x.error("Expected ',' or ']'");
    }
  }

  public JSONArray put(Object value)
  {
    JSONObject.checkFinite(value);
    list.add(value);
    return this;
  }

  public int length()
  {
    return list.size();
  }

  public Object get(int index)
  {
    Object v = index >= 0 && index < list.size() ? list.get(index) : null;
    if (v == null)
      throw new JSONException("JSONArray[" + index + "] not found.");
    return v;
  }

  public JSONObject getJSONObject(int index)
  {
    if (get(index) instanceof JSONObject o)
      return o;
    throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
  }

  public String getString(int index)
  {
    if (get(index) instanceof String s)
      return s;
    throw new JSONException("JSONArray[" + index + "] is not a string.");
  }

  /** Compact JSON text, e.g. [1,"a",null]. */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < list.size(); i++)
    {
      if (i > 0) sb.append(',');
      JSONObject.writeValue(sb, list.get(i));
    }
    return sb.append(']').toString();
  }
}
