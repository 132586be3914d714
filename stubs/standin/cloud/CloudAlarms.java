// Stand-in for the cloud that cloudLink connects to (the NCS cloud service, not available): the alarms and alarm counts it receives.
package standin.cloud;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers sendAlarm, over any transport: prints each alarm of the "data" array, a line each
 * ("alarm <source id> <source state> <ack state> <msgText> at <timestamp> uuid <uuid>"), and answers
 * {"success": true, "accepted": count}. Prints the alarm counts that a sendEvent holds, a line per
 * source ("alarm counts <source id>: <ack state>=<count> ..."), leaving its answer to the events.
 */
final class CloudAlarms
{
  /** The answer to sendAlarm, or null for another operation. */
  static JSONObject answer(String operation, String body, PrintStream out)
  {
    if (operation.equals("sendEvent")) printCounts(new JSONObject(body).optJSONArray("data"), out);
    if (!operation.equals("sendAlarm")) return null;
    JSONArray alarms = new JSONObject(body).getJSONArray("data");
    for (int i = 0; i < alarms.length(); i++)
    {
      JSONObject a = alarms.getJSONObject(i);
      out.println("alarm " + a.getString("sourceId") + ' ' + a.getString("sourceState") + ' ' + a.getString("ackState") + ' '
        + a.getJSONObject("alarmData").optString("msgText", "") + " at " + a.getString("timestamp") + " uuid " + a.getString("uuid"));
    }
    return new JSONObject().put("success", true).put("accepted", alarms.length());
  }

  private static void printCounts(JSONArray events, PrintStream out)
  {
    for (int i = 0; events != null && i < events.length(); i++)
    {
      JSONObject event = events.getJSONObject(i);
      if (!"alarmCounts".equals(event.opt("kind"))) continue;
      JSONArray sources = event.getJSONArray("sources");
      for (int j = 0; j < sources.length(); j++)
      {
        JSONObject counts = sources.getJSONObject(j).getJSONObject("counts");
        Map<String, Object> sorted = new TreeMap<>();
        counts.keys().forEachRemaining(k -> sorted.put(k, counts.get(k)));
        StringBuilder line = new StringBuilder("alarm counts " + sources.getJSONObject(j).getString("sourceId") + ':');
        sorted.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
        out.println(line);
      }
    }
  }

  private CloudAlarms() {}
}
