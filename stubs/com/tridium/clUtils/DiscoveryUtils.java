// Stand-in for the Niagara framework's com.tridium.clUtils.DiscoveryUtils: holds only what cloudLink calls.
package com.tridium.clUtils;

import com.tridium.json.JSONObject;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class DiscoveryUtils
{
  /** Reads the stream to its end as UTF-8 JSON text, one object. */
  public static JSONObject readJSONObject(InputStream in) throws IOException
  {
    return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }

  private DiscoveryUtils() {}
}
