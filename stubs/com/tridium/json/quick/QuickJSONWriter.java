// Stand-in for the Niagara framework's com.tridium.json.quick.QuickJSONWriter: holds only what cloudLink calls.
package com.tridium.json.quick;

import com.tridium.json.JSONWriter;
import java.io.Writer;

/** The JSON writer the module makes for a Writer. */
public class QuickJSONWriter extends JSONWriter
{
  public static JSONWriter make(Writer out) { return new QuickJSONWriter(out); }

  private QuickJSONWriter(Writer out) { super(out); }
}
