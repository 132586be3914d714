// Stand-in for the cloud that cloudLink connects to (the NCS cloud service, not available): the schedules it receives.
package standin.cloud;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.PrintStream;

/**
 * Answers exportSchedule: prints each schedule of the "data" array ("schedule <cloud id>" and then
 * its iCalendar text) and answers {"success": true, "accepted": count}.
 */
final class CloudSchedules
{
  /** The answer to the operation, or null for another one. */
  static JSONObject answer(String operation, String body, PrintStream out)
  {
    if (!operation.equals("exportSchedule")) return null;
    JSONArray schedules = new JSONObject(body).getJSONArray("data");
    for (int i = 0; i < schedules.length(); i++)
    {
      JSONObject s = schedules.getJSONObject(i);
      out.println("schedule " + s.getString("id"));
      out.print(s.getString("ics"));
    }
    return new JSONObject().put("success", true).put("accepted", schedules.length());
  }

  private CloudSchedules() {}
}
