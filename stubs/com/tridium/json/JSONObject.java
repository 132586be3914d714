// Stand-in for the Niagara framework's com.tridium.json.JSONObject: holds only what cloudLink calls.
package com.tridium.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** An insertion-ordered map of string keys to JSON values. */
public class JSONObject
{
  /** JSON null: equal to null and to itself, prints as "null". */
  public static final Object NULL = new Object()
  {
    @Override public boolean equals(Object o) { return o == null || o == this; }
    @Override public int hashCode() { return 0; }
    @Override public String toString() { return "null"; }
  };

  final Map<String, Object> map = new LinkedHashMap<>();

  public JSONObject() {}

  public JSONObject(String source)
  {
    this(new JSONTokener(source));
  }

  public JSONObject(JSONTokener x)
  {
    if (x.nextClean() != '{')
      throw x.error("A JSONObject text must begin with '{'");
    int c = x.nextClean();
    if (c == '}')
      return;
    x.back(c);
    while (true)
    {
      String key = x.nextKey();
      if (x.nextClean() != ':')
        throw x.error("Expected ':' after a key");
      if (map.containsKey(key))
        throw x.error("Duplicate key " + quote(key));
      map.put(key, x.nextValue());
      c = x.nextClean();
      if (c == '}')
        return;
      if (c != ',')
        throw x.error("Expected ',' or '}'");
    }
  }

  /** Sets key to value; a null value removes the key. */
  public JSONObject put(String key, Object value)
  {
    if (key == null)
      throw new NullPointerException("Null key.");
    if (value == null)
      map.remove(key);
    else
    {
      checkFinite(value);
      map.put(key, value);
    }
    return this;
  }

  public Object opt(String key)
  {
    return key == null ? null : map.get(key);
  }

  public Object get(String key)
  {
    Object v = opt(key);
    if (v == null)
      throw new JSONException("JSONObject[" + quote(String.valueOf(key)) + "] not found.");
    return v;
  }

  public String getString(String key)
  {
    if (get(key) instanceof String s)
      return s;
    throw notA(key, "a string");
  }

  public int getInt(String key)
  {
    Object v = get(key);
    if (v instanceof Number n)
      return n.intValue();
    try
    {
      return new java.math.BigDecimal(v.toString()).intValue();
    }
    catch (NumberFormatException e)
    {
      throw notA(key, "a number");
    }
  }

  public JSONObject getJSONObject(String key)
  {
    if (get(key) instanceof JSONObject o)
      return o;
    throw notA(key, "a JSONObject");
  }

  public JSONArray getJSONArray(String key)
  {
    if (get(key) instanceof JSONArray a)
      return a;
    throw notA(key, "a JSONArray");
  }

  public JSONArray optJSONArray(String key)
  {
    return opt(key) instanceof JSONArray a ? a : null;
  }

  /** The value's string form, or defaultValue when absent or JSON null. */
  public String optString(String key, String defaultValue)
  {
    Object v = opt(key);
    return v == null || v == NULL ? defaultValue : v.toString();
  }

  public Iterator<String> keys()
  {
    return map.keySet().iterator();
  }

  public int length()
  {
    return map.size();
  }

  public boolean isEmpty()
  {
    return map.isEmpty();
  }

  /** Compact JSON text, e.g. {"a":1,"b":[true,null]}. */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, Object> e : map.entrySet())
    {
      if (sb.length() > 1) sb.append(',');
      sb.append(quote(e.getKey())).append(':');
      writeValue(sb, e.getValue());
    }
    return sb.append('}').toString();
  }

  // ---- shared with JSONArray ----

  private JSONException notA(String key, String what)
  {
    return new JSONException("JSONObject[" + quote(key) + "] is not " + what + ".");
  }

  static void checkFinite(Object v)
  {
    if ((v instanceof Double d && !Double.isFinite(d)) || (v instanceof Float f && !Float.isFinite(f)))
      throw new JSONException("JSON does not allow non-finite numbers.");
  }

  static void writeValue(StringBuilder sb, Object v)
  {
    if (v == null || v == NULL)
      sb.append("null");
    else if (v instanceof JSONObject || v instanceof JSONArray || v instanceof Boolean)
      sb.append(v);
    else if (v instanceof Number n)
    {
      String s = n.toString();
      // Like org.json: 2.50 -> "2.5", 3.0 -> "3" for plain (non-exponent) decimals.
      if ((n instanceof Double || n instanceof Float) && s.indexOf('.') > 0 && s.indexOf('E') < 0)
      {
        s = s.replaceAll("0+$", "");
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
      }
      sb.append(s);
    }
    else
      sb.append(quote(v.toString()));
  }

  static String quote(String s)
  {
    StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '"' -> sb.append("\\\"");
        case '\\' -> sb.append("\\\\");
        case '\b' -> sb.append("\\b");
        case '\t' -> sb.append("\\t");
        case '\n' -> sb.append("\\n");
        case '\f' -> sb.append("\\f");
        case '\r' -> sb.append("\\r");
        default -> {
          if (c < 0x20 || (c >= 0x7f && c < 0xa0) || c == '\u2028' || c == '\u2029')
            sb.append(String.format("\\u%04x", (int) c));
          else
            sb.append(c);
        }
      }
    }
    return sb.append('"').toString();
  }
}
