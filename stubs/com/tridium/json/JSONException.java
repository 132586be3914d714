// Stand-in for the Niagara framework's com.tridium.json.JSONException: holds only what cloudLink calls.
package com.tridium.json;

/** Unchecked error raised for malformed JSON text or a missing/mistyped value. */
public class JSONException extends RuntimeException
{
  public JSONException(String message)
  {
    super(message);
  }

  public JSONException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
