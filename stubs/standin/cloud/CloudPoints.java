// Stand-in for the cloud that cloudLink connects to (the NCS cloud service, not available): the point values it receives.
package standin.cloud;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.PrintStream;

/**
 * Answers sendPoints, over any transport: prints each point of the "data" array, a line each
 * ("point <cloud id> = <value> <status> at <timestamp>"), and answers {"success": true, "accepted": count}.
 */
final class CloudPoints
{
  /** The answer to the operation, or null for another one. */
  static JSONObject answer(String operation, String body, PrintStream out)
  {
    if (!operation.equals("sendPoints")) return null;
    JSONArray points = new JSONObject(body).getJSONArray("data");
    for (int i = 0; i < points.length(); i++)
    {
      JSONObject p = points.getJSONObject(i);
      out.println("point " + p.getString("id") + " = " + p.get("value") + ' ' + p.getString("status") + " at " + p.getString("timestamp"));
    }
    return new JSONObject().put("success", true).put("accepted", points.length());
  }

  private CloudPoints() {}
}
