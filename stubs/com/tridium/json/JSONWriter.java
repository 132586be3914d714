// Stand-in for the Niagara framework's com.tridium.json.JSONWriter: holds only what cloudLink calls.
package com.tridium.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes JSON text to a Writer as it goes: object()/key()/value()/endObject() and array()/value()/endArray(),
 * nested to any depth; a misplaced call throws JSONException.
 */
public class JSONWriter
{
  public JSONWriter(Writer out)
  {
    this.out = out;
  }

  public JSONWriter object() { open('{', 'o'); return this; }
  public JSONWriter endObject() { close('o', '}'); return this; }
  public JSONWriter array() { open('[', 'a'); return this; }
  public JSONWriter endArray() { close('a', ']'); return this; }

  public JSONWriter key(String key)
  {
    if (key == null) throw new JSONException("Null key.");
    if (mode() != 'o') throw new JSONException("Misplaced key.");
    write((comma ? "," : "") + JSONObject.quote(key) + ':');
    stack.push('k');
    return this;
  }

  public JSONWriter value(boolean v) { return append(v); }
  public JSONWriter value(long v) { return append(v); }
  public JSONWriter value(double v) { return append(v); }

  /** A string, number, boolean, JSONObject, JSONArray or null. */
  public JSONWriter value(Object v) { return append(v); }

  private JSONWriter append(Object v)
  {
    JSONObject.checkFinite(v);
    StringBuilder sb = new StringBuilder();
    JSONObject.writeValue(sb, v);
    beginValue();
    write(sb.toString());
    endValue();
    return this;
  }

  private void open(char c, char mode)
  {
    beginValue();
    write(String.valueOf(c));
    stack.push(mode);
    comma = false;
  }

  private void close(char mode, char c)
  {
    if (mode() != mode) throw new JSONException("Misplaced end" + (mode == 'o' ? "Object." : "Array."));
    stack.pop();
    write(String.valueOf(c));
    endValue();
  }

  private void beginValue()
  {
    char m = mode();
    if (m == 'o' || m == 'd') throw new JSONException("Misplaced value.");
    if (m == 'a' && comma) write(",");
  }

  private void endValue()
  {
    if (mode() == 'k') stack.pop();
    if (stack.isEmpty()) stack.push('d');
    comma = true;
  }

  private char mode() { return stack.isEmpty() ? 'i' : stack.peek(); }

  private void write(String s)
  {
    try { out.write(s); }
    catch (IOException e) { throw new JSONException("Cannot write JSON", e); }
  }

  private final Writer out;
  private final Deque<Character> stack = new ArrayDeque<>();
  private boolean comma;
}
