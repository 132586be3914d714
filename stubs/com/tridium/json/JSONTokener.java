// Stand-in for the Niagara framework's com.tridium.json.JSONTokener: holds only what cloudLink calls.
package com.tridium.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads JSON text one character at a time, with one character of push-back. */
public class JSONTokener
{
  private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
  private static final int NONE = -2;

  private final Reader in;
  private int pushed = NONE;
  private long pos;

  public JSONTokener(Reader reader)
  {
    in = reader;
  }

  public JSONTokener(String s)
  {
    this(new StringReader(s));
  }

  /** Reads the next value: JSONObject, JSONArray, String, Boolean, Integer/Long/BigInteger/Double or JSONObject.NULL. */
  public Object nextValue()
  {
    int c = nextClean();
    switch (c)
    {
      case '{', '[' -> {
        back(c);
        return c == '{' ? new JSONObject(this) : new JSONArray(this);
      }
      case '"', '\'' -> { return nextString((char) c); }
      case -1 -> throw error("Unexpected end of input");
      default -> { }
    }
    // Bare token: true, false, null, a number, or (leniently, as org.json does) an unquoted string.
    StringBuilder sb = new StringBuilder();
    while (c > ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0)
    {
      sb.append((char) c);
      c = next();
    }
    back(c);
    String s = sb.toString();
    if (s.isEmpty())
      throw error("Missing value");
    switch (s)
    {
      case "true": return Boolean.TRUE;
      case "false": return Boolean.FALSE;
      case "null": return JSONObject.NULL;
      default: break;
    }
    Matcher m = NUMBER.matcher(s);
    if (!m.matches())
      return s;
    if (m.group(1) != null || m.group(2) != null)
      return Double.valueOf(s);
    BigInteger n = new BigInteger(s);
    if (n.bitLength() < 32) return n.intValue();
    if (n.bitLength() < 64) return n.longValue();
    return n;
  }

  // ---- helpers for JSONObject / JSONArray ----

  int next()
  {
    int c = pushed;
    if (c != NONE)
      pushed = NONE;
    else
    {
      try { c = in.read(); }
      catch (IOException e) { throw new JSONException("Could not read JSON text", e); }
    }
    if (c >= 0) pos++;
    return c;
  }

  void back(int c)
  {
    pushed = c;
    if (c >= 0) pos--;
  }

  /** Next character that is not whitespace, or -1 at the end. */
  int nextClean()
  {
    int c;
    do { c = next(); } while (c >= 0 && c <= ' ');
    return c;
  }

  /** Reads an object key, which must be a quoted string. */
  String nextKey()
  {
    int c = nextClean();
    if (c != '"' && c != '\'')
      throw error("Expected a quoted key");
    return nextString((char) c);
  }

  JSONException error(String message)
  {
    return new JSONException(message + " at character " + pos);
  }

  /** Reads the rest of a string whose opening quote has been consumed. */
  private String nextString(char quote)
  {
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      int c = next();
      if (c < 0 || c == '\n' || c == '\r')
        throw error("Unterminated string");
      if (c == quote)
        return sb.toString();
      if (c != '\\')
      {
        sb.append((char) c);
        continue;
      }
      c = next();
      switch (c)
      {
        case 'b' -> sb.append('\b');
        case 't' -> sb.append('\t');
        case 'n' -> sb.append('\n');
        case 'f' -> sb.append('\f');
        case 'r' -> sb.append('\r');
        case '"', '\'', '\\', '/' -> sb.append((char) c);
        case 'u' -> {
          char[] hex = new char[4];
          for (int i = 0; i < 4; i++)
          {
            int h = next();
            if (Character.digit(h, 16) < 0)
              throw error("Bad \\u escape");
            hex[i] = (char) h;
          }
          sb.append((char) Integer.parseInt(new String(hex), 16));
        }
        default -> throw error("Illegal escape");
      }
    }
  }
}
