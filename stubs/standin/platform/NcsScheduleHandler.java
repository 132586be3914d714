// Stand-in for the product's NCS platform module (not available): its handler of schedule exports.
package standin.platform;

import biweekly.ICalVersion;
import biweekly.io.text.ICalWriter;
import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.ISendScheduleHandler;
import com.tridium.cloudLink.schedule.converter.ScheduleConverter;
import com.tridium.cloudLink.schedule.plugin.PluginUtils;
import com.tridium.cloudLink.schedule.plugin.ScheduleVCalendar;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import javax.baja.schedule.BAbstractSchedule;

/**
 * exportSchedule: each schedule added goes in the "data" array as {"id": its cloud id, "ics": the
 * schedule as iCalendar text}, which the module's ScheduleConverter and biweekly's writer with the
 * module's plug-ins registered write. The cloud answers {"success": true|false}; a refusal fails the
 * export. Each add gives the size of the data so far, in characters.
 */
final class NcsScheduleHandler extends NcsMessageHandler<Void> implements ISendScheduleHandler
{
  NcsScheduleHandler(BChannelConfig config)
  {
    super(config, ISendScheduleHandler.getOperationId());
  }

  @Override
  public int add(BAbstractSchedule schedule)
  {
    StringWriter ics = new StringWriter();
    try (ICalWriter writer = new ICalWriter(ics, ICalVersion.V2_0))
    {
      PluginUtils.registerPlugins(writer);
      writer.write(new ScheduleConverter().convert(schedule, new ScheduleVCalendar()));
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    JSONObject o = new JSONObject().put("id", TagUtil.getCloudIdString(schedule).orElse("")).put("ics", ics.toString());
    schedules.put(o);
    size += o.toString().length() + 1;
    return size;
  }

  @Override
  protected Object data() { return schedules; }

  @Override
  protected Void decode(JSONObject answer)
  {
    if (!Boolean.TRUE.equals(answer.opt("success"))) throw new IllegalStateException("The cloud refused the schedule: " + answer.optString("message", ""));
    return null;
  }

  private final JSONArray schedules = new JSONArray();
  private int size;
}
